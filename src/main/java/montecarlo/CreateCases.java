package montecarlo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.actions.OccGenerator;
import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccSourceObj;
import merlin.data.SimParams;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.IUrnSampler;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class CreateCases {

	public static enum RoomRule {
		SAME,    // allow randomization within individual rooms, but don't mix agents between rooms
		UNION,   // mix agents across the rooms they currently occupy
		ANY,     // mix agents across all enabled rooms that allow occupants
	}
	public RoomRule roomRule = RoomRule.SAME;

	public static enum DistPos {
		RANDOM,
		UNIFORM,
	}
	public DistPos distPosRule = DistPos.RANDOM;
	
	public static class ProfileRng {		
		public static final String DEFAULT = "";
		public final IUrn<String> profilesUrn;
		
		public ProfileRng() {
			// With only DEFAULT in the urn, every draw leaves the agent's profile unchanged.
			profilesUrn = new InfiniteUrn<>(DEFAULT);
		}
		
		private ProfileRng(IUrn<String> urn) {
			this.profilesUrn = urn;
		}
		
		/**
		 * Parse a String and return an associated ProfileRng. The string is a list of
		 * parts joined by ":". Each part is a double giving the percent chance the
		 * profile will be selected, followed by "/" and the name of the profile. Any
		 * remaining percentage is assigned to the default (no change of profile).
		 *
		 * This might be an example: 25/testProf:40/testProf2
		 *
		 * @param str string from which to parse rng 
		 * @return profile rng
		 */
		public static ProfileRng parse(String str) {
			String[] parts = str.split(":");
			double rem = 1.0;
			Map<String,Double> weights = new HashMap<>();
			
			for (String part : parts) {
				// Every part needs a "/"; without one, indexOf gives -1 and substring throws
				// StringIndexOutOfBoundsException. Only the first "/" splits, so the profile name
				// may itself contain "/".
				final int i = part.indexOf('/');
				final String wtStr = part.substring(0, i);
				final String profName = part.substring(i + 1);

				// Percentages become fractions: "25/testProf:40/testProf2" gives 0.25 and 0.40,
				// leaving rem = 0.35 for DEFAULT.
				final double wt = Double.parseDouble(wtStr) / 100.;

				rem -= wt;
				weights.put(profName, wt);
			}
			
			// When the percentages reach or pass 100, no DEFAULT weight is added.
			if( rem > 0 ) {
				weights.put( DEFAULT, rem );
			}
			
			final IUrn<String> urn = UrnUtil.newUrn(weights);
			return new ProfileRng(urn);
		}

		@Override
		public String toString() {
			return "ProfileRng [profilesUrn=" + profilesUrn + "]";
		}
	}
	public ProfileRng profRng = new ProfileRng();

	/**
	 * Methods of filtering occupant any given occupant relates to different aspects of occupant randomization. 
	 *
	 */
	public static enum PathFilterType {
		/** include/exclude from for all includeXXX/excludeXXX settings **/
		INCLUDE, EXCLUDE,
		/** include/exclude from property randomization **/
		INCLUDE_PROPS, EXCLUDE_PROPS,
		/** include/exclude from position randomization **/
		INCLUDE_POS, EXCLUDE_POS,
		/** include/exclude from occupant profile randomization **/
		INCLUDE_PROFS, EXCLUDE_PROFS,
	}
	
	/** sequence of path filter types when processing a case that should randomize occ properties **/
	private static PathFilterType[] FILTER_PROPS_SEQ = { PathFilterType.INCLUDE, PathFilterType.EXCLUDE,
			PathFilterType.INCLUDE_PROPS, PathFilterType.EXCLUDE_PROPS };
	/** sequence of path filter types when processing a case that should randomize occ positions **/
	private static PathFilterType[] FILTER_POS_SEQ = { PathFilterType.INCLUDE, PathFilterType.EXCLUDE,
			PathFilterType.INCLUDE_POS, PathFilterType.EXCLUDE_POS };
	/** sequence of path filter types when processing a case that should randomize occ profiles **/
	private static PathFilterType[] FILTER_PROFS_SEQ = { PathFilterType.INCLUDE, PathFilterType.EXCLUDE,
			PathFilterType.INCLUDE_PROFS, PathFilterType.EXCLUDE_PROFS };

	/**
	 * Stores information to create a filter to select occupants for randomization.
	 *
	 */
	public static class PathFilter {

		/** True if this filter should select for occs to randomize; false if this filter should select for occs not to randomize **/
		public final boolean include;

		/** Set of paths relating to occupants selected by this filter **/
		public final ArrayList<String> patterns;

		public PathFilter(boolean include, ArrayList<String> patterns) {
			this.include = include;
			this.patterns = patterns;
		}
	}

	/**
	 * Filters set by the user for the various occupant randomization parameters
	 */
	public Map<PathFilterType, PathFilter> filters = new HashMap<>();

	/**
	 * A root folder path for Merlin suite, written into the generated scripts. If
	 * null, the install folder is detected automatically.
	 **/
	public File installFolderOverride = null;

	/** Associated pth file to base all variants from **/
	private final File pthFile;

	/** Number of model variants to create **/
	private final int n;

	/** Names of scenarios for which variations will be created. **/
	private final List<String> scenarios;

	/** Random seed used for variation **/
	public long d_rseed;

	private final static Logger LOGGER = Logger.getLogger(CreateCases.class.getName());

	/**
	 * Create a Case variation creator to generate variants of a Merlin model.
	 *
	 * @param pthFile path of the Merlin model to vary
	 * @param n number of model variants to create
	 * @param scenarios List of scenario names (these should already be validated by
	 *                  caller)
	 */
	public CreateCases(File pthFile, int n, List<String> scenarios) {
		this.pthFile = pthFile;
		this.n = n;
		this.scenarios = scenarios;
	}

	/**
	 * Generate the Merlin models variants!
	 *
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void generate() throws IOException, ClassNotFoundException {
		// Strips only the last extension: "site.v2.pth" gives "site.v2".
		final String pthFilenameNoExt = pthFile.getName().replaceFirst("[.][^.]+$", "");
		final String baseName = pthFilenameNoExt + "_variations";
		File outputRootFile = new File(pthFile.getParentFile(), baseName);
		int autonum = 1;
		// The first free folder wins: "model_variations", then "model_variations1",
		// "model_variations2", and so on.
		while (outputRootFile.exists()) {
			outputRootFile = new File(pthFile.getParentFile(), baseName + autonum);
			autonum ++;
		}
		if (!outputRootFile.mkdir()) {
			System.err.println("Unable to create output folder: " + outputRootFile.getPath());
			return;
		}
		
		MerlinData md = new MerlinData(false);
		try (MerlinOIS ois = new MerlinOIS(new BufferedInputStream(new FileInputStream(pthFile)), false, pthFile.getPath(), (tp, task) -> {} );)
		{
			MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
			decisions.pre104UseNewDefaults = () -> false;
			MerlinData rawLoad = ois.readModel(decisions);
			md.loadFrom(rawLoad);
		}
		
		Collection<Scenario> chosenScenarios = findScenarios(md, scenarios);
		md.scenarios.setActive( md.scenarios.getDefault() );
		// Only the default scenario stays in the written cases. Each chosen scenario's values are
		// applied directly to the objects by tempApplyScenario instead. The chosen scenarios must
		// be found before this removal, which is why findScenarios runs first.
		md.scenarios.removeAll( md.scenarios.flatten(Scenario.class, candidate -> !candidate.isDefault()).stream().toList() );
		
		// Build the room-occupant mapping of each chosen scenario
		Map<Scenario, Map<IEgressOccupiable, Set<EgressAgent>>> roomOccMaps = new IdentityHashMap<>();
		// Rooms are recorded in a separate pass before any case is generated. Agent positions are
		// never restored between scenarios, so building this map inside the second loop would pick
		// up rooms left by the previous scenario's last variant.
		for( Scenario scenario : chosenScenarios ) {
			Map<ICompElement, Map<Object,Object>> restoreState = tempApplyScenario(md, scenario);
			
			Collection<EgressAgent> posAgents = getAgents(md, filters, FILTER_POS_SEQ);
			
			Map<IEgressOccupiable, Set<EgressAgent>> roomOccMap = new HashMap<>();
			for (EgressAgent ea : posAgents) {
				roomOccMap.putIfAbsent(ea.getRoom(), new HashSet<>());
				roomOccMap.get(ea.getRoom()).add(ea);
			}
			
			roomOccMaps.put(scenario, roomOccMap);
			
			restoreDefaultScenario(md, restoreState);
		}
		
		// One Random shared by all scenarios
		Random rng = new Random(d_rseed);
		
		for( Scenario scenario : chosenScenarios ) {
			Map<ICompElement, Map<Object,Object>> restoreState = tempApplyScenario(md, scenario);
			
			// Per-scenario subfolders are made only when more than one scenario name was
			// requested; otherwise cases go straight into the output folder.
			Path scenarioRootFile = (scenarios.size() > 1) ? 
					outputRootFile.toPath().resolve(ScenarioUtil.scenarioDirectoryName(scenario.getName())) : 
						outputRootFile.toPath();
			scenarioRootFile.toFile().mkdirs();
			
			// agents selected for each kind of randomization
			Collection<EgressAgent> profsAgents = getAgents(md, filters, FILTER_PROFS_SEQ);
			Collection<EgressAgent> posAgents = getAgents(md, filters, FILTER_POS_SEQ);
			Collection<EgressAgent> propsAgents = getAgents(md, filters, FILTER_PROPS_SEQ);
			Map<IEgressOccupiable,Set<EgressAgent>> roomOccMap = roomOccMaps.get(scenario); 
			
			// Printed per scenario because the filters are tested against the model with that
			// scenario applied.
			printSummary(md, filters);
			
			// Make the SMV path absolute so it still resolves from the output folders.
			if (md.simParams.get(SimParams.SMV_DATA_ENABLE) && md.simParams.get(SimParams.SMV_DATA_FILE_NAME) != null) {
				File smvFile = new File(md.simParams.get(SimParams.SMV_DATA_FILE_NAME));
				if( !smvFile.isAbsolute() ) {

					// If the file name is relative, then we can guess the original location of the
					// smv file is relative to the directory of the pth file we are varying
					//
					// Since frequently multiple parent folders will be added between the pth file
					// and the smv file, we simply cannot count on the original relative location of
					// the smv working for multiple new locations.
					// 
					// Instead, convert to absolute path before saving
					//
					File pthParentFile = pthFile.getAbsoluteFile().getParentFile();
					if( pthParentFile != null ) {
						final Path smvFilePath = pthParentFile.toPath().resolve( md.simParams.get(SimParams.SMV_DATA_FILE_NAME) );
						smvFile = smvFilePath.toFile();
					}
					
				}
				// A missing SMV file stops generation with FileNotFoundException, after the output
				// folder already exists.
				if( !smvFile.exists() ) {
					throw new FileNotFoundException(String.format( Intl.intl("The SMV file used in the original model cannot be found.\nSearched for \"%s\" based on original path \"%s\""), smvFile.getAbsolutePath(), md.simParams.get(SimParams.SMV_DATA_FILE_NAME) ));
				}
				
				// The absolute path stays in the model, so later scenarios find it already
				// absolute and skip the resolution.
				md.simParams.set( SimParams.SMV_DATA_FILE_NAME, smvFile.toString() );
				
				System.out.println( String.format(  Intl.intl("Updated SMV file reference to Absolute Path: \"%s\""), smvFile ) );
			}

			// Variants are cumulative: each case starts from the model as the previous case left
			// it, so profiles, positions and seeds carry over unless drawn again. Profiles are set
			// first so the position and property steps see the new profile. With n <= 0 no case is
			// written, but the scripts still are.
			for (int id = 1; id <= n; ++id) {
				
				// randomly assign profiles to agents
				randomizeAgentProfiles(md, profRng.profilesUrn, rng, profsAgents);
				randomizeAgentPosition(md, rng, roomRule, distPosRule, roomOccMap, posAgents);

				// randomize all agent *parameters* (non-profiles)
				randomizeAgentProfileData(md, rng, propsAgents);
				randomizeAgentSourceObjs(md, rng, md.occSources.flatten(OccSourceObj.class));

				// Cases are named from the model name and a 1-based index, e.g. "model.pth" with n
				// = 3 gives model_1.pth to model_3.pth.
				File caseFile = scenarioRootFile.resolve(pthFilenameNoExt + "_" + id + ".pth").toFile();
				MerlinIO.writeModel(caseFile.getPath(), md);
			}
			
			// writeRunnerScript for running a single scenario's folder
			writeRunnerScript(scenarioRootFile.resolve("_run.bat"), Collections.emptyList());
			writeResultsScript(scenarioRootFile.resolve("_make_plots.bat"), Collections.emptyList());

			restoreDefaultScenario(md, restoreState);
		}
		// Top-level scripts that visit each scenario folder are written only when there is more
		// than one scenario.
		if( chosenScenarios.size() > 1 ) {
			List<String> scenarioDirs = chosenScenarios.stream().map( s -> ScenarioUtil.scenarioDirectoryName(s.getName()) ).toList();
			writeRunnerScript(outputRootFile.toPath().resolve("_run.bat"), scenarioDirs);
			writeResultsScript(outputRootFile.toPath().resolve("_make_plots.bat"), scenarioDirs);
		}
	}

	/**
	 * Returns all of the scenarios in the provided model whose name is in the provided scenarios collection,
	 * or the default scenarios if the collection is empty.
	 */
	private static Collection<Scenario> findScenarios(MerlinData md, Collection<String> scenarios) {
		// Collectors.toMap throws IllegalStateException if two scenarios share a name.
		Map<String, Scenario> existingScenarios = md.scenarios.flatten(Scenario.class).stream().collect(Collectors.toMap(Scenario::getName, scenario -> scenario));
		
		if( scenarios.isEmpty() ) {
			// Return all default scenarios
			return existingScenarios.values().stream().filter(Scenario::isDefault).toList();
		}
		
		// An unknown name aborts with IllegalArgumentException before any case is written.
		return scenarios.stream().map( name -> {
			Scenario scenario = existingScenarios.get(name);
			if( scenario == null ) {
				throw new IllegalArgumentException( String.format(Intl.intl("Unknown scenario %s"), name) );
			}
			return scenario;
		}).sorted( Comparator.comparing( NamedMerlinObj::getName ) ).toList();

	}

	/**
	 * Updates the model in memory for this scenario. Saves the overwritten values
	 * so that they can be restored by `restoreDefaultScenario`.
	 * @return a map from component elements to their default properties at the time this function was called.
	 */
	private static Map<ICompElement, Map<Object, Object>> tempApplyScenario(MerlinData md, Scenario scenario) {
		// The default scenario changes nothing, so the empty map makes restoreDefaultScenario a
		// no-op.
		if( scenario.isDefault() ) {
			return Collections.emptyMap();			
		}
		
		// Keyed by identity, so two elements that compare equal keep separate saved values.
		Map<ICompElement, Map<Object,Object>> objValues = new IdentityHashMap<>();
		for( ICompElement obj : scenario.getCustomizedObjects() ) {
			
			scenario.streamCustomVals(obj).forEach( entry -> {
				IDisplayProp<?> prop = (IDisplayProp<?>) entry.v1;
				
				// Save default property value, if we didn't already
				if( !objValues.containsKey(obj) || !objValues.get(obj).containsKey(prop) ) {
					Object objVal = obj.getProperty(prop);
					objValues.compute( obj, (key, valueMap) -> {
						if( valueMap == null ) {
							valueMap = new HashMap<>();
						}
						valueMap.put(prop, objVal);
						return valueMap;
					} );
				}
				
				obj.setProp((IPropertySet.Prop) prop, entry.v2);
			});
			
		}
		
		return objValues;
	}
	
	/**
	 * Restores a scenario modified to the default scenario state, using the values that were saved by 'tempApplyScenario'
	 * @see #tempApplyScenario
	 */
	private static void restoreDefaultScenario(MerlinData md, Map<ICompElement, Map<Object, Object>> objValues) {
		// Restores only the properties tempApplyScenario saved. Anything else the cases changed,
		// such as positions, is kept.
		for( Map.Entry<ICompElement, Map<Object, Object>> objEntry : objValues.entrySet() ) {
			
			for( Map.Entry<Object,Object> propEntry : objEntry.getValue().entrySet() ) {
				objEntry.getKey().setProp( (IPropertySet.Prop) propEntry.getKey(), propEntry.getValue() );
			}
			
		}
	}
	
	/**
	 * Generates a script for running all pth files in a directory.
	 *
	 * @param fn name of the script file to write
	 * @throws IOException
	 */
	private void writeRunnerScript(Path fn, List<String> scenarios) throws IOException {
		StringBuilder data = new StringBuilder();

		// Reading template script file from embedded resource
		final InputStream instrm = CreateCases.class.getResourceAsStream("runner.bat.template");
		// getResourceAsStream returns null when the template is not on the classpath, and
		// InputStreamReader then throws NullPointerException.
		try (BufferedReader reader = new BufferedReader( new InputStreamReader(instrm, StandardCharsets.UTF_8) );) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				data.append(line).append("\n");
			}
		}

		String installFolder;
		if (installFolderOverride != null) {
			installFolder = installFolderOverride.getPath();
		} else {
			installFolder = findInstallFolder();
		}

		String jreFolder = findJreFolder(installFolder);
		// With no scenario folders the scripts get the quoted "%ROOT%" placeholder. Otherwise each
		// folder name is quoted and the names are separated by spaces.
		String scenariosStr = "\"%ROOT%\"";
		if( !scenarios.isEmpty() ) {
			scenariosStr = scenarios.stream().map(s -> "\"" + s + "\"").collect(Collectors.joining(" "));
		}

		String content = data.toString();
		content = content.replace("{INSTALL_FOLDER}", installFolder);
		content = content.replace("{JAVA_FOLDER}", jreFolder);
		content = content.replace("{SCENARIOS}", scenariosStr);

		Files.write(fn, content.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Generates a script for plotting all results folders in a directory.
	 *
	 * @param fn name of the script file to write
	 * @throws IOException
	 */
	private void writeResultsScript(Path fn, List<String> scenarios) throws IOException {
		StringBuilder data = new StringBuilder();

		// Reading template script file from embedded resource
		final InputStream instrm = CreateCases.class.getResourceAsStream("results.bat.template");
		try (BufferedReader reader = new BufferedReader( new InputStreamReader(instrm, StandardCharsets.UTF_8) );) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				data.append(line).append("\n");
			}
		}

		String installFolder;
		if (installFolderOverride != null) {
			installFolder = installFolderOverride.getPath();
		} else {
			installFolder = findInstallFolder();
		}

		String jreFolder = findJreFolder(installFolder);
		String scenariosStr = "\"%ROOT%\"";
		if( !scenarios.isEmpty() ) {
			scenariosStr = scenarios.stream().map(s -> "\"" + s + "\"").collect(Collectors.joining(" "));
		}

		String content = data.toString();
		content = content.replace("{INSTALL_FOLDER}", installFolder);
		content = content.replace("{JAVA_FOLDER}", jreFolder);
		content = content.replace("{SCENARIOS}", scenariosStr);

		Files.write(fn, content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Finds the jre folder in the provided Merlin suite install folder
	 *
	 * @param installFolder
	 * @return absolute path of the jre folder
	 */
	private static String findJreFolder(String installFolder) {
		final File root = new File(installFolder);
		final File jreFolder = new File(root, "jre");
		// An exact "jre" folder wins. Otherwise the first directory whose name starts with "jre"
		// is used, in listFiles order, which is unspecified. If none exists, or the install folder
		// is not there, the plain "jre" path is returned anyway.
		if (jreFolder.exists() || !root.isDirectory()) {
			return jreFolder.getPath();
		}
		for (File f : root.listFiles()) {
			if (f.isDirectory() && f.getName().startsWith("jre"))
				return f.getPath();
		}
		// jre folder not found; fall back to the default location
		return jreFolder.getPath();
	}

	/**
	 * Attempts to automatically find the merlin suite install folder: the nearest
	 * folder above the application that contains a testsim.bat file.
	 *
	 * @return absolute path of where we think the merlin installation folder is,
	 *         or the application folder if none is found.
	 */
	private static String findInstallFolder() {
		String applicationDir = CreateCases.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			// The code-source location is URL-encoded, e.g. "%20" for a space, so it is decoded
			// before use as a file path.
			applicationDir = URLDecoder.decode(applicationDir, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Running from a jar: use the folder containing it
		if (applicationDir.endsWith(".jar")) {
			applicationDir = new File(applicationDir).getParent();

		} else {
			// Running from a class folder: use the folder of this class
			applicationDir = applicationDir + CreateCases.class.getName().replace('.', '/');
			applicationDir = new File(applicationDir).getParent();
		}

		File currentDir = new File(applicationDir);

		while (currentDir != null) {
			// look for "testsim.bat" to see if app is installed in this folder
			final File test = new File(currentDir, "testsim.bat");
			if (test.exists()) {
				return currentDir.getPath();
			}
			currentDir = currentDir.getParentFile();
		}

		return applicationDir;
	}

	/**
	 * Randomizes given agents profiles using the provided RNG
	 *
	 * @param md application data that has been imported from pth file
	 * @param profNameUrnRaw RNG source for selecting profile
	 * @param rng
	 * @param occsToRandomize occupants whose profiles will be randomized.
	 */
	private static void randomizeAgentProfiles(MerlinData md, IUrn<String> profNameUrnRaw, Random rng,
			Collection<EgressAgent> occsToRandomize) {
		Collection<EgressAgent> allAgents = md.agents.getDeepMembers(EgressAgent.class);

		// Profile names are matched ignoring case. Two profiles whose names differ only in case
		// make toMap throw IllegalStateException.
		Map<String, OccProfile> allProfiles = md.profiles.flatten(OccProfile.class).stream().collect(Collectors.toMap(p -> p.getName().toLowerCase(), Function.identity()));
		
		Urn<String> profNameUrn = UrnUtil.makeFinite(profNameUrnRaw, occsToRandomize.size());

		IUrnSampler<String> profNameSampler = profNameUrn.getSampler(rng);
		// Walking the model's agent list rather than the selected collection fixes the order of
		// draws, which ties the result to the seed.
		for (EgressAgent ea : allAgents) {
			if (occsToRandomize.contains(ea)) { // only select agents that passed our filter
				String profName = profNameSampler.sampleNext();
				// DEFAULT is drawn as an empty name and keeps the agent's current profile.
				if (!profName.isEmpty()) {
					OccProfile parentProf = allProfiles.get(profName.toLowerCase());
					if( parentProf == null ) {
						throw new IllegalArgumentException( "Unknown profile: " + profName);
					}
					ea.setProfileParent(parentProf);
				}
			}
		}
	}

	/**
	 * Randomize properties for agents (speed, radius, etc.). Assumes that every
	 * agent in the provided model has an up-to-date profile.
	 *
	 * @param md
	 * @param rng
	 */
	private static void randomizeAgentProfileData(MerlinData md, Random rng, Collection<EgressAgent> occsToRandomize) {
		// An empty selection returns before any random draw, so the Random sequence is not
		// consumed.
		if( occsToRandomize.isEmpty() ) {
			return;
		}
		
		Collection<EgressAgent> allAgents = md.agents.getDeepMembers(EgressAgent.class);

		for (EgressAgent ea : allAgents) {
			if (occsToRandomize.contains(ea)) {
				ea.setProfileSeed(rng.nextLong()); // setting this forces the agent to re-sample its parameter values

				// Two values are drawn per agent, profile seed then orientation seed, and one more
				// orientation seed for each orientation that overlaps. Changing that order changes
				// every later draw.
				long seed = rng.nextLong();

				UnitDouble angle = ea.getProfile().toOccValue(OccProfile.PROP_INIT_ORIENT, 0L, seed);
				
				int maxAttempts = 400;
				int attempts = 0;
				while (attempts < maxAttempts) {
					++attempts;
					if (ea.isValidOrient(angle)) {
						ea.setOrientSeed(seed);
						break;
					}
					if (attempts >= maxAttempts) {
						LOGGER.log(Level.WARNING,
								String.format("Unable to reorient %s due to overlapping geometry", ea));
					} else {
						seed = rng.nextLong();
						angle = ea.getProfile().toOccValue(OccProfile.PROP_INIT_ORIENT, 0L, seed);
					}
				}
			}
		}

	}

	/**
	 * Randomize agents positions in the model.
	 *
	 * @param md
	 * @param rng
	 */
	private static void randomizeAgentPosition(MerlinData md, Random rng, RoomRule roomRule,
			DistPos distPosRule, Map<IEgressOccupiable, Set<EgressAgent>> roomOccMap,
			Collection<EgressAgent> occsToRandomize) {
		// An empty selection returns before any random draw, so the Random sequence is not
		// consumed.
		if( occsToRandomize.isEmpty() ) {
			return;
		}
		
		/**
		 * 1. Gather all agent/occ profiles within a model 2. Find max diam of the
		 * profiles that will be re-positioned 3. Call OccGenerator.generate() with a
		 * Collection<IEgressOccupiable> of the chosen rooms 4. Check return
		 * value for failure
		 */

		Set<OccProfile> profiles = new LinkedHashSet<>(); // "real" profiles, not the direct parent (LinkedHashSet to try to guarantee the same order of iteration each time for repeatability)
		Map<EgressAgent, OccLocation> locMap = new LinkedHashMap<>(); // store this information because we are going to randomize the position
		Map<EgressAgent, Long> orientSeedMap = new LinkedHashMap<>(); // In case the randomization fails
		for (EgressAgent occ : occsToRandomize) {
			profiles.add(occ.getProfile().getProfParent());
			locMap.put(occ, occ.getLocation());
			orientSeedMap.put(occ, occ.getOrientSeed());
		}
		
		// ANY may place agents in any enabled room that allows occupants, including rooms that
		// held none.
		final Set<IEgressOccupiable> allUseableRooms = new HashSet<>(md.floors.flatten(IEgressOccupiable.class, room -> room.isEnabled() && room.getOccupantsAllowed()));

		
		BiFunction<Set<IEgressOccupiable>, Collection<EgressAgent>,Boolean> randomize = (comps, occs) -> {
			// The diameter limit comes from all profiles being repositioned, even when SAME places
			// one room at a time.
			final OccGenerator occGenerator = new OccGenerator(md, rng, OccGenerator.getModels(comps),
					OccGenerator.getMaxDiam(profiles), new UnitDouble(0.125, SI.SECOND), 400, null, null);
			switch (distPosRule) {
			case RANDOM:
				return occGenerator.generate(occs.size(), 1, 2, occs) ;
			case UNIFORM:
				return occGenerator.generate(occs.size(), 0, 2, occs);
			}
			assert false;
			throw new RuntimeException( "Unrecognized distPosRule: " + distPosRule );
		};
				
		// On any failure all selected agents are reverted, including those in rooms that SAME had
		// already placed successfully.
		boolean successful = true;
		if( RoomRule.ANY == roomRule ) {
			// Assign all agents to any room
			successful &= randomize.apply(allUseableRooms, occsToRandomize);
		} else if( RoomRule.UNION == roomRule ) {
			// Randomize positions within union of rooms all agents can be placed in
			successful &= randomize.apply(roomOccMap.keySet(), occsToRandomize);
		} else if( RoomRule.SAME == roomRule ) {
			// Individually randomize positions within rooms
			for( var entry : roomOccMap.entrySet() ) {
				successful &= randomize.apply( Collections.singleton(entry.getKey()), entry.getValue() );
				// SAME stops at the first room that fails; later rooms are not attempted.
				if( !successful ) {
					break;
				}
			}
		} else {
			assert false;
			throw new RuntimeException( "Unrecognized roomRule: " + roomRule );
		}
		
		if (!successful) {
			System.out.println("Pathfinder was unable to randomize occupants' positions without overlap.");
			System.out.println("Occupant positions reverted.");
			for (EgressAgent occ : occsToRandomize) {
				occ.setLocation(locMap.get(occ));
				occ.setOrientSeed(orientSeedMap.get(occ));
			}
		}
	}

	/**
	 * Randomize the seeds of the provided occupant source objects
	 *
	 * @param md
	 * @param rng
	 * @param sources occupant source objects whose seeds will be randomized
	 */
	private static void randomizeAgentSourceObjs(MerlinData md, Random rng, Collection<OccSourceObj> sources) {
		for (OccSourceObj src : sources) {
			// Each source gets a fresh seed per case, drawn from the same Random as the agents.
			src.set(OccSourceObj.PROP_SEED, theUtil.randomSeed(rng));
		}

	}

	/**
	 * Selects occupants from a model file based on the provided allFiltersMap and filterTypes
	 * @param md model data
	 * @param allFiltersMap map from all possible path filter types to possible values
	 * @param filterTypes subset of path filter types to consider. Only occupants that do not fail one of these filters will be selected.
	 * @return select occupants
	 * @see PathFilterType
	 */
	private static Collection<EgressAgent> getAgents(MerlinData md, Map<PathFilterType, PathFilter> allFiltersMap, PathFilterType... filterTypes) {

		// With no filter types, as in printSummary's first call, every agent passes.
		return md.agents.flatten( EgressAgent.class, agent -> {
			String path = getPath(md, agent);
			for (PathFilterType filterType : filterTypes) {
				// if the provided filters do not contain this filter type, assume pass
				if (allFiltersMap.containsKey(filterType)) {
					PathFilter filter = allFiltersMap.get(filterType);

					// An INCLUDE filter with no patterns rejects every agent, while an EXCLUDE
					// filter with no patterns rejects none.
					if (filter.include && !pathContainsFilterTest(path, filter.patterns))
						return false;
					// when exclude filter has patterns (otherwise everyone passes)
					if (!filter.include && pathContainsFilterTest(path, filter.patterns))
						return false;
				}
			}
			return true;
		} );
	}

	/**
	 * Get whether a given input string (i.e. path of an occupant) contains any of
	 * the provide filters
	 *
	 * @param path    input string to test
	 * @param filters set of patterns to attempt to find
	 * @return true if input string contains any of the filter patterns
	 */
	private static boolean pathContainsFilterTest(String path, ArrayList<String> filters) {
		// Matching is a plain substring test, not a glob or regex: "Room1" also matches "Room10".
		for (String f : filters) {
			if (path.contains(f))
				return true;
		}
		return false;
	}

	/**
	 * Get a pathway to a provided agents
	 *
	 * @param md
	 * @param agent occupant
	 * @return the path leading to the provided agent. Since there may be multiple
	 *         paths to a component, the path returned is the first one returned by
	 *         a search. It is not guaranteed to be any particular one.
	 */
	private static String getPath(MerlinData md, EgressAgent agent) {
		Object[] pathObj = md.hierarchy.getPath(agent, md, false);
		// Names are joined with "/", e.g. objects named "Floor", "Room", "Occ" give
		// "Floor/Room/Occ". Filter patterns are tested against this string.
		return Arrays.stream(pathObj).map( obj -> ((INamed) obj).getName() ).collect(Collectors.joining("/"));
	}

	/**
	 * Display a summary of the path finder actions to take when generating the variations
	 *
	 * @param md app data
	 * @param filters set of filters for each path finder action to
	 */
	private void printSummary(MerlinData md, Map<PathFilterType, PathFilter> filters) {
		if( RoomRule.ANY == roomRule ) {
			System.out.print("\n\nOccupant positions will be distributed between all rooms.\n");
		}
		if( DistPos.UNIFORM == distPosRule ) {
			System.out.print("\n\nOccupant position distribution will be uniform.\n");
		}

		Collection<EgressAgent> allAgents = getAgents(md, filters);
		Collection<EgressAgent> topFilter = getAgents(md, filters, PathFilterType.INCLUDE, PathFilterType.EXCLUDE);

		Collection<EgressAgent> profsAgents = getAgents(md, filters, FILTER_PROFS_SEQ);
		Collection<EgressAgent> posAgents = getAgents(md, filters, FILTER_POS_SEQ);
		Collection<EgressAgent> propsAgents = getAgents(md, filters, FILTER_PROPS_SEQ);

		System.out.printf("%n%-50s %-10s %-10s %-10s %-10s %n", "Id", "Include", "Profile", "Position", "Properties");
		for (EgressAgent agent : allAgents) {
			System.out.printf("%-50s %-10s %-10s %-10s %-10s %n", getPath(md, agent),
					topFilter.contains(agent) ? "yes" : "no",
					profsAgents.contains(agent) ? "yes" : "no",
					posAgents.contains(agent) ? "yes" : "no",
					propsAgents.contains(agent) ? "yes" : "no");
		}
	}

}
