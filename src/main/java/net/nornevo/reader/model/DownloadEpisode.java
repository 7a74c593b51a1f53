/*
 * Extends Episode with download progress and turns it into a database row. The nested enums map
 * statuses and interrupt flags to integer codes. The copy constructor lifts an Episode into a
 * download task stamped with a creation time. toContentValues writes those codes and counters into
 * ContentValues keyed by column name.
 */
package net.nornevo.reader.model;

import android.content.ContentValues;

import java.io.Serializable;

public class DownloadEpisode extends Episode implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum DownloadStatus {
        DOWNING(1),
        STOP(2),
        WAIT(3),
        DONE(4),
        REFRESH(5);

        /**
         * Returns the numeric code, so logging or concatenation shows "4" for DONE rather than the
         * constant name.
         */
        @Override
        public String toString() {
            return String.valueOf(value);
        }

        private int value = -1;

        private DownloadStatus(int value) {
            this.value = value;
        }

        /**
         * Maps a stored integer code back to its constant; any code outside 1 to 5 yields null, so
         * values read from storage may come back null.
         */
        public static DownloadStatus valueOf(int value) {
            switch (value) {
                case 1:
                    return DOWNING;

                case 2:
                    return STOP;

                case 3:
                    return WAIT;

                case 4:
                    return DONE;

                case 5:
                    return REFRESH;

                default:
                    return null;
            }
        }

        public int getValue() {
            return value;
        }
    }

    public enum DownloadInterrupt {
        UN_INTERRUPT(1),
        INTERRUPT(2);

        private int value = -1;

        private DownloadInterrupt(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        /**
         * Inverse of getValue: 1 gives UN_INTERRUPT, 2 gives INTERRUPT, anything else null.
         */
        public static DownloadInterrupt valueOf(int value) {
            switch (value) {
                case 1:
                    return UN_INTERRUPT;

                case 2:
                    return INTERRUPT;

                default:
                    return null;
            }
        }
    }

    /**
     * Pages finished so far; stored as sectionCurrLength next to pageCount as sectionTotalLength.
     */
    public int donePage;

    public String timestamp;

    public int faultNum;

    public DownloadInterrupt interrupt;

    public DownloadEpisode() {
    }

    /**
     * Copies the inherited Episode fields except folderBelong; donePage and faultNum start at 0
     * and interrupt stays null until assigned.
     */
    public DownloadEpisode(Episode episode, String timestamp) {
        this.name = episode.name;
        this.sid = episode.sid;
        this.url = episode.url;
        this.id = episode.id;
        this.pageCount = episode.pageCount;
        this.end = episode.end;
        this.resId = episode.resId;
        this.comicId = episode.comicId;
        this.downStatus = episode.downStatus;
        this.path = episode.path;
        this.pageIndex = episode.pageIndex;
        this.siteUrl = episode.siteUrl;
        this.timestamp = timestamp;
    }

    /**
     * downStatus and interrupt must both be set first, because their codes are read directly; sid,
     * url, path, pageIndex, siteUrl and faultNum are not written.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("cartoonId", comicId);
        cv.put("sectionName", name);
        cv.put("sectionTotalLength", pageCount);
        cv.put("sectionCurrLength", donePage);
        cv.put("downStatus", downStatus.value);
        cv.put("sectionId", id);
        cv.put("interrupt", interrupt.getValue());
        cv.put("resId", resId);
        cv.put("taskCreateTime", timestamp);
        return cv;
    }
}
