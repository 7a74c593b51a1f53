/*
 * One recommended comic; each field has the same name as the JSON key RecommendParser reads it
 * from. Absent text keys become empty strings and absent numbers become 0.
 */
package net.nornevo.reader.model.recommend;

public class RecommendItem {
    public int status;
    public int comic_id;
    public int rating;
    public String description;
    public String comic_author;
    public int comic_score;
    public String comic_cover;
    public int authorized_resource_count;
    public String next_update_date;
    public String source_cover;
    public String last_update_date;
    public int comic_score_vote;
    public String comic_name;
    public int unauthorized_resource_count;
}
