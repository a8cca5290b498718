// Stand-in for the app's API server: the endpoints of one area of the app (see Api.java for the conventions).
package com.norlarix.stubserver;

import com.norlarix.stubserver.ApiServer.Fail;

import java.util.*;

import static com.norlarix.stubserver.Store.*;

/**
 * Feeds, streams and the actions on what they show. Their lists, comments, likes, follows and
 * collections are in Api.java; here the reports of inappropriate content.
 */
final class ApiFeeds {
    private ApiFeeds() { }

    static void register(ApiServer api) {
        Store st = api.store;

        // DescribeIssueDialogFragment {cls: collection (a set) | thing | lookbook (a Collection2) | group, object_id,
        // reason (ReportInappropriateFragment.ReportReason), text}: kept for review, also from visitors.
        api.action("report-abuse", r -> {
            String table = switch (r.need("cls")) {
                case "collection" -> "sets";
                case "thing" -> "things";
                case "lookbook" -> "collections";
                case "group" -> "groups";
                default -> throw new Fail("Unknown report class: " + r.str("cls"));
            };
            Map<String, Object> x = st.need(table, r.need("object_id"));
            Map<String, Object> report = st.add("reports", o("kind", table, "object_id", s(x, "id"),
                    "reason", r.need("reason"), "text", Objects.toString(r.str("text"), ""), "user_id", r.uid(),
                    "visitor", r.visitor()));
            return o("result", o("id", s(report, "id")));
        });
    }
}
