/*
 * Serializable base record for a comic's id, name, text, cover path, source string and source
 * type, which defaults to ONLINE.
 */
package net.nornevo.reader.model;

import java.io.Serializable;

public class Comic implements Serializable {

    private static final long serialVersionUID = 475779554020212948L;

    public String id;

    public String name;

    public String author = "";

    public String description = "";

    public String coverPath = "";

    public String source;

    public SourceType sourceType = SourceType.ONLINE;

    public String timestamp;
    
}
