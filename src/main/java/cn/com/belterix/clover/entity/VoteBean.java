/*
 * A vote result with getters only and a nested Option per choice. All fields are filled through
 * reflection, so options stays null when nothing fills it.
 */
package cn.com.belterix.clover.entity;

import java.util.List;

/**
 * Current result of a vote (VoteBuilder, TweetApi.refreshVoteResult).
 */
public class VoteBean {

    private String id;
    private String title;
    /** number of users who voted */
    private int total;
    /** true when the host has voted */
    private boolean voted;
    /**
     * Check for null before iterating; no empty list is created here.
     */
    private List<Option> options;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getTotal() {
        return total;
    }

    public boolean isVoted() {
        return voted;
    }

    public List<Option> getOptions() {
        return options;
    }

    /**
     * One choice of the vote with its count.
     */
    public static class Option {

        private String id;
        private String text;
        private int count;
        private boolean voted;
        /** share of the voters, 0 to 100 */
        private int percent;

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public int getCount() {
            return count;
        }

        public boolean isVoted() {
            return voted;
        }

        public int getPercent() {
            return percent;
        }
    }
}
