/*
 * One entry of chapters or fchapters; each field is copied as a string from the JSON key of the
 * same name.
 */
package net.nornevo.reader.model.yicha;

public class YiChaEpisodeItemBean {
   public String s;
   public String c;
   public String p;
   public String n;
   
   
}
