/*
 * Collects export problems grouped by type and turns them into messages for the user. It shows at
 * most ten descriptions per type, followed by a count of the ones left out.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.StringTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ProblemReport {

    private static final int MAX_PROBLEMS = 10;
    private final MapOfLists<ProblemType, String> problemsByType = MapOfLists.createEmpty();

    void addProblem(ProblemType type, String description) {
        problemsByType.add(type, description);
    }

    List<String> getMessages() {
        List<String> messages = new ArrayList<>();
        for (Map.Entry<ProblemType, List<String>> pair : IteratorTools.foreach(problemsByType.iterator())) {
            List<String> problems = pair.getValue();
            if (problems.size() == 0)
                continue;

            // Copies up to MAX_PROBLEMS descriptions in the order they were added; with 13
            // problems of one type, the first 10 are shown.
            for (int i = 0; i < Math.min(MAX_PROBLEMS, problems.size()); i++) {
                messages.add(problems.get(i));
            }

            // With exactly ten problems the remainder is zero, so no summary line is added. With
            // 13 problems the extra line reports 3 more, worded by getCountString.
            if (problems.size() >= MAX_PROBLEMS) {
                int remaining = problems.size() - MAX_PROBLEMS;
                if (remaining > 0) {
                    String problemString = StringTools.getCountString(remaining, "problem", "problems", "%s");
                    messages.add("Encountered an additional " + problemString + " of this type.");
                }
            }
        }
        return messages;
    }

}
