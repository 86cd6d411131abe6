package host;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;

/** Runs a scenario through the runner and checks the lines the host printed. */
public final class Scenario {
    /** Accounting orgs 100 (A01) and 200 (A02), production orgs 300 (F01) and 301 (F02). */
    public static final String ORGS = "\"bos_org\": [{\"id\": 100, \"number\": \"A01\", \"name\": \"Org A\", \"functions\": [\"10\"]},"
            + "{\"id\": 200, \"number\": \"A02\", \"name\": \"Org B\", \"functions\": [\"10\"]},"
            + "{\"id\": 300, \"number\": \"F01\", \"name\": \"Factory 1\", \"functions\": [\"05\"]},"
            + "{\"id\": 301, \"number\": \"F02\", \"name\": \"Factory 2\", \"functions\": [\"05\"]}]";

    private Scenario() {
    }

    public static List<String> run(String json) {
        return Runner.run(json);
    }

    /** Runs the scenario and fails unless every expected line was printed. */
    public static List<String> expect(String json, String... expected) {
        List<String> lines = run(json);
        for (String line : expected) {
            if (!lines.contains(line)) {
                fail("missing line: " + line + "\nprinted:\n" + String.join("\n", lines));
            }
        }
        return lines;
    }

    /** Fails if the line was printed. */
    public static void absent(List<String> lines, String line) {
        if (lines.contains(line)) {
            fail("unexpected line: " + line + "\nprinted:\n" + String.join("\n", lines));
        }
    }

    /** Fails unless a printed line starts with the prefix (for lines that end in run-dependent values). */
    public static void startsWith(List<String> lines, String prefix) {
        if (lines.stream().noneMatch(l -> l.startsWith(prefix))) {
            fail("no line starting: " + prefix + "\nprinted:\n" + String.join("\n", lines));
        }
    }

    /** Fails unless a printed line starts with the prefix and contains every part (prefix "" for any line). */
    public static void has(List<String> lines, String prefix, String... parts) {
        if (lines.stream().noneMatch(l -> l.startsWith(prefix) && List.of(parts).stream().allMatch(l::contains))) {
            fail("no line " + prefix + " ... " + String.join(" ... ", parts) + "\nprinted:\n" + String.join("\n", lines));
        }
    }

    /** Fails unless a printed line contains the text. */
    public static void contains(List<String> lines, String text) {
        if (lines.stream().noneMatch(l -> l.contains(text))) {
            fail("no line with: " + text + "\nprinted:\n" + String.join("\n", lines));
        }
    }
}
