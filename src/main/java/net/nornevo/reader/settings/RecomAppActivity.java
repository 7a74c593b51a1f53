/*
 * Declares an activity that adds nothing to what BaseActivity provides.
 */
package net.nornevo.reader.settings;

import net.nornevo.reader.BaseActivity;

public class RecomAppActivity extends BaseActivity {
}
