package com.google.android.gms.drive.query;

/**
 * Stand-in for the Google Drive Android API's Query (play-services-drive): the filters added,
 * all of which an item must match.
 */
public class Query {
    private final Filter filter;

    private Query(Filter filter) {
        this.filter = filter;
    }

    public Filter getFilter() {
        return filter;
    }

    public static class Builder {
        private Filter filter = metadata -> true;

        public Builder addFilter(Filter filter) {
            this.filter = Filters.and(this.filter, filter);
            return this;
        }

        public Query build() {
            return new Query(filter);
        }
    }
}
