package com.belvaren.monetize.httpclient;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * What to ask: method, host, path and query parameters. Parameters with a null value are left
 * out.
 */
public class HttpRequestOptions {
    public static final String GET = "GET";
    public static final String POST = "POST";

    public final String method;
    public final String domain;
    public final String path;
    public final List<QueryParam> queries;

    private HttpRequestOptions(Builder builder) {
        method = builder.method;
        domain = builder.domain;
        path = builder.path;
        queries = builder.queries.build();
    }

    /**
     * The parameters as "a=1&b=2", each value URL-encoded.
     */
    public String encodedQuery() {
        StringBuilder sb = new StringBuilder();
        for (QueryParam q : queries) {
            if (sb.length() > 0) sb.append('&');
            sb.append(Uri.encode(q.name)).append('=').append(Uri.encode(q.value));
        }
        return sb.toString();
    }

    public static class QueryParam {
        public final String name;
        public final String value;

        public QueryParam(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static class QueryBuilder {
        private final List<QueryParam> params = new ArrayList<>();

        public QueryBuilder query(String name, String value) {
            if (value != null) {
                params.add(new QueryParam(name, value));
            }
            return this;
        }

        public List<QueryParam> build() {
            return params;
        }
    }

    public static class Builder {
        private String method = GET;
        private String domain;
        private String path = "/";
        private final QueryBuilder queries = new QueryBuilder();

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder query(String name, String value) {
            queries.query(name, value);
            return this;
        }

        public Builder queries(List<QueryParam> params) {
            for (QueryParam q : params) {
                queries.query(q.name, q.value);
            }
            return this;
        }

        public HttpRequestOptions build() {
            return new HttpRequestOptions(this);
        }
    }
}
