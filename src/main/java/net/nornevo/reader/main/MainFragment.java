/*
 * Contract for MainActivity pages: resume when shown, pause when left, optionally consume Back.
 */
package net.nornevo.reader.main;

import android.support.v4.app.Fragment;

public abstract class MainFragment extends Fragment {

    abstract public void onResumeFragment();

    abstract public void onPauseFragment();

    abstract public boolean onBackPressed();
}
