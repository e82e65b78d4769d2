/*
 * Defines the montecarlo command line with picocli and turns a parsed command into a CreateCases
 * run. main declares the positionals (PTH file, case count, optional scenarios) and the filter,
 * room, profile, distribution, folder and seed options, then hands the parse result to run. run
 * answers help and version requests, copies each given value onto the CreateCases fields and calls
 * generate. It returns the exit code that main passes to System.exit.
 */
package montecarlo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static merlin.Intl.intl;

import org.fusesource.jansi.AnsiConsole;

import picocli.CommandLine;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Model.OptionSpec;
import picocli.CommandLine.Model.PositionalParamSpec;

import thunderheadeng.util.Pair;

public class Run {
    
    /**
     * Returns 0 after generation, or 1 when generate throws IOException or ClassNotFoundException.
     * Other exceptions leave this method for picocli to handle.
     */
    public static int run(CommandLine.ParseResult pr) {
        // executeHelpRequest returns null unless --help or --version was given. In that case it
        // has printed the text, and its code ends the run before any case is built.
        Integer helpExitCode = CommandLine.executeHelpRequest(pr);
        if (null != helpExitCode) return helpExitCode;

        // The asserts only run with -ea, and picocli already rejects a command that lacks either
        // required positional.
        java.io.File pthFile = pr.matchedPositionalValue(0, null);
        assert (pthFile != null);

        // A case count of zero or less is not rejected here unless assertions are enabled.
        int n = pr.matchedPositionalValue(1, 0);
        assert (n > 0);

        // The list is copied so it can be trimmed. Its first two entries are dropped, so of a, b,
        // s1, s2 only s1 and s2 reach CreateCases, and an empty list is left as it is.
        ArrayList<String> scenarios = new ArrayList<>(pr.matchedPositionalValue(2, Collections.<String>emptyList()));
        if (!scenarios.isEmpty()) {
            scenarios.removeFirst();
            scenarios.removeFirst();
        }

        CreateCases createCases = new CreateCases(pthFile, n, scenarios);
        // Maps each filter option to its filter type and whether it includes. The insertion order
        // fixes the order in which the given options are put into createCases.filters.
        Map<String, Pair<CreateCases.PathFilterType, Boolean>> filterOptions = new LinkedHashMap<>();
        filterOptions.put("--include", new Pair<>(CreateCases.PathFilterType.INCLUDE, true));
        filterOptions.put("--exclude", new Pair<>(CreateCases.PathFilterType.EXCLUDE, false));
        filterOptions.put("--include_pos", new Pair<>(CreateCases.PathFilterType.INCLUDE_POS, true));
        filterOptions.put("--exclude_pos", new Pair<>(CreateCases.PathFilterType.EXCLUDE_POS, false));
        filterOptions.put("--include_props", new Pair<>(CreateCases.PathFilterType.INCLUDE_PROPS, true));
        filterOptions.put("--exclude_props", new Pair<>(CreateCases.PathFilterType.EXCLUDE_PROPS, false));
        filterOptions.put("--include_profs", new Pair<>(CreateCases.PathFilterType.INCLUDE_PROFS, true));
        filterOptions.put("--exclude_profs", new Pair<>(CreateCases.PathFilterType.EXCLUDE_PROFS, false));
        for (Map.Entry<String, Pair<CreateCases.PathFilterType, Boolean>> entry : filterOptions.entrySet()) {
            String arg = entry.getKey();
            CreateCases.PathFilterType ft = entry.getValue().v1;
            boolean include = entry.getValue().v2;
            // Options not given add no filter. An option may be repeated, and all its paths arrive
            // as one list.
            if (pr.hasMatchedOption(arg)) {
                ArrayList<String> userFilter = pr.matchedOption(arg).getValue();
                createCases.filters.put(ft, new CreateCases.PathFilter(include, userFilter));
            }
        }

        // Defaults to 0 (SAME) when absent. Values other than 0, 1 and 2 leave the field as
        // CreateCases set it.
        int roomRule = pr.matchedOptionValue("--room_rule", 0);
        if (0 == roomRule) createCases.roomRule = CreateCases.RoomRule.SAME;
        else if (1 == roomRule) createCases.roomRule = CreateCases.RoomRule.UNION;
        else if (2 == roomRule) createCases.roomRule = CreateCases.RoomRule.ANY;

        // An empty string stands for an absent option, so profRng then keeps its CreateCases
        // value.
        String profRngStr = pr.matchedOptionValue("--profiles", "");
        if (!"".equals(profRngStr)) {
            createCases.profRng = CreateCases.ProfileRng.parse(profRngStr);
        }

        if (pr.hasMatchedOption("--uniform_dist")) {
            createCases.distPosRule = CreateCases.DistPos.UNIFORM;
        }

        createCases.installFolderOverride = pr.matchedOptionValue("--install-folder", null);
        // Without --rseed the seed is the current time in milliseconds, so repeated runs differ;
        // give a seed to reproduce a set of cases.
        createCases.d_rseed               = pr.matchedOptionValue("--rseed", System.currentTimeMillis());

        try {
            createCases.generate();
            return 0;
        } catch (IOException|ClassNotFoundException e) {
            e.printStackTrace();
            return 1;
        }
    }

    public static void main(String[] args) {
        // Lets the console render the ANSI sequences in picocli's coloured help.
        AnsiConsole.systemInstall();
        // The standard help mixin adds -h/--help and -V/--version, and the version string here is
        // what --version prints.
        CommandSpec spec = CommandSpec.create()
            .name("montecarlo")
            .version("2024.2.1120")
            .mixinStandardHelpOptions(true);
        spec.usageMessage()
            .descriptionHeading("%n").description(intl("Create variations of a pathfinder model.%n"))
            .optionListHeading("%n"+intl("Options:")+"%n")
            .parameterListHeading(intl("Required Parameters:")+"%n")
            .footerHeading("%n"+intl("Notes:")+"%n")
            .footer(
                "",
                intl("* When combining includes and excludes in the same command, includes are always processed first, followed by excludes. "+
                     "In addition, exclusion filter categories are processed in order from less specific to more specific (e.g. --include is processed before --include_pos)."),
                "",
                intl("* Multiple paths can be specified for each include or exclude "+
                     "option, but they must be listed separately. Use the option name "+
                     "for each one."),
                "",
                intl("* PATHSPEC arguments will match an occupant if it matches ANY part of that occupant's path."),
                "");
        // run reads the positionals by index (0 the PTH file, 1 the case count, 2 the scenarios),
        // so their declaration order must match.
        spec.addPositional(
            PositionalParamSpec.builder()
                .required(true)
                .paramLabel(intl("PTHFILE"))
                .type(java.io.File.class)
                .description(intl("Input PTH file to process (will not be changed)"))
                .build());
        spec.addPositional(
            PositionalParamSpec.builder()
                .required(true)
                .paramLabel(intl("N"))
                .type(Integer.class)
                .description(intl("Number of cases to generate"))
                .build());
        // Not required, and each value arrives as a String in a List.
        spec.addPositional(
            PositionalParamSpec.builder()
                .paramLabel(intl("SCENARIOS"))
                .type(List.class)
                .auxiliaryTypes(String.class)
                .description(intl("Scenarios to generate cases for"))
                .build());
        spec.addOption(
            OptionSpec.builder("--include")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Randomize position and properties of agents matched by PATHSPEC"))
                .build());
        spec.addOption(
            OptionSpec.builder("--include_pos")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Randomize positions of agents matched by PATHSPEC"))
                .build());
        spec.addOption(
            OptionSpec.builder("--include_props")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Randomize properties of agents matched by PATHSPEC"))
                .build());
        spec.addOption(
            OptionSpec.builder("--include_profs")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Randomize profiles of agents matched by PATHSPEC"))
                .build());
        spec.addOption(
            OptionSpec.builder("--exclude")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Do not randomize position and properties of agents matched by PATHSPEC"))
                .build());
        spec.addOption(
            OptionSpec.builder("--exclude_pos")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Do not randomize position of agents matched by PATHSPEC"))
                .build());
        spec.addOption(
            OptionSpec.builder("--exclude_props")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Do not randomize properties of agents matched by PATHSPEC"))
                .build());
        spec.addOption(
            OptionSpec.builder("--exclude_profs")
                .paramLabel(intl("PATHSPEC"))
                .type(ArrayList.class)
                .description(intl("Do not randomize profiles of agents matched by PATHSPEC"))
                .build());
        spec.addOption(
            OptionSpec.builder("--room_rule")
                .paramLabel(intl("n"))
                .type(Integer.class)
                .description(intl("When randomizing position, this parameter controls which rooms an occupant is eligible to occupy. Room selection rule options (n):%n  0 - (default) Current room only%n  1 - Any room containing a position randomized occupant%n  2 - Any non-disabled, occupiable room%n"))
                .build());
        spec.addOption(
            OptionSpec.builder("--profiles")
                .paramLabel(intl("PROFSPEC"))
                .type(String.class)
                .description(intl("When randomizing profiles, this parameter controls the probability of each profile being assigned to an occupant. Be default, no occupant profiles will be changed.%nExample PROFSPEC:%n%n  50/\"slow\":45/\"very fast\"%n%nGives:%n  50%% use profile named \"slow\"%n  45%% use profile named \"very fast\"%n   5%% (unassigned) no change to profile%n"))
                .build());
        // A flag with no value, and run only checks whether it was given.
        spec.addOption(
            OptionSpec.builder("--uniform_dist")
                .description(intl("Change the position distribution from random (default) to "+
                                  " uniform."))
                .build());
        spec.addOption(
            OptionSpec.builder("--install-folder")
                .paramLabel(intl("FOLDER"))
                .type(java.io.File.class)
                .description(intl("Override default install folder search when generating BAT files."))
                .build());
        spec.addOption(
            OptionSpec.builder("--rseed")
                .paramLabel(intl("S"))
                .type(long.class)
                .description(intl("Specify a random seed."))
                .build());

        CommandLine cli = new CommandLine(spec);
        // Option names match in any letter case and unknown arguments fail parsing. A single-value
        // option given twice is an error instead of the last value winning.
        cli.setOptionsCaseInsensitive(true);
        cli.setUnmatchedArgumentsAllowed(false);
        cli.setOverwrittenOptionsAllowed(false);
        // picocli calls run with the parse result, and its return value becomes the exit code of
        // execute.
        cli.setExecutionStrategy(pr -> run(pr));

        // Parse errors are reported by picocli with a nonzero code, and System.exit then ends the
        // JVM with whatever code came back.
        int exitCode = cli.execute(args);
        System.exit(exitCode);
    }
}
