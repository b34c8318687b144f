/*
 * Immutable, serializable description of one search: a category and an optional query, built
 * through Builder. GiphyApi reads both fields directly; a null query selects trending results
 * instead of a text search.
 */
package com.oblevel.gifwidget.giphy.api;

import java.io.Serializable;

public final class Search implements Serializable {

    final Category category;
    /**
     * Null means trending; any other value, including an empty string, is sent as the q parameter.
     */
    final String query;

    private Search(Category category, String query) {
        this.category = category;
        this.query = query;
    }

    public enum Category {
        STICKERS, GIFS
    }

    public static class Builder {
        private Category category;
        private String query;

        public Builder(Category category) {
            this.category = category;
        }

        public Builder setCategory(Category category) {
            this.category = category;
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        /**
         * Clears a query set earlier, so the built Search asks for trending results.
         */
        public Builder trending() {
            this.query = null;
            return this;
        }

        public Search build() {
            return new Search(category, query);
        }
    }
}
