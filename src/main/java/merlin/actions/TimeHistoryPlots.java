/*
 * Three menu actions each open a 2D plot window over a results CSV: door flow rates, room usage,
 * or measurement regions. Each is a Results2DOp set up with a file suffix, a function mapping a
 * root results path to its specific CSV, and a function choosing the plot mode. Running one builds
 * a Plot2dDlg with a CharsetMap for that suffix, registers it with the app, sets its mode, opens
 * it with a default file found by asking the user for a scenario, then sizes and shows it.
 */
package merlin.actions;

import common.io.FileUtil;
import common.io.pfr.PFRFile;
import common.io.pfr.PFRReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.Plot2dDlg;
import merlin.gui.guiUtil;

import thunderheadeng.util.TeciProps;

/**
 * Time-history plot operations. Includes door flow rates, room usage, and measurement regions.
 */
public class TimeHistoryPlots
{
	public static final UIHook UI_HOOK_DOOR_FLOW = new UIHook(new DoorFlow(),
			Intl.intl("View Door &Flow Rates...") + ",-," + Intl.intl("View Door Flow Rates..."),
			guiUtil.loadMerlinIcon("results2D16.gif"));
	
	public static final UIHook UI_HOOK_ROOM_USAGE = new UIHook(new RoomUsage(),
			Intl.intl("View Room &Usage...") + ",-," + Intl.intl("View Room Usage..."),
			guiUtil.loadMerlinIcon("results2D16.gif"));
	
	public static final UIHook UI_HOOK_MEASUREMENT_REGIONS_RATES = new UIHook(new MeasurementRegionsRate(),
			Intl.intl("View Measurement Regions...") + ",-," + Intl.intl("View Measurement Regions..."),
			guiUtil.loadMerlinIcon("results2D16.gif"));

	private static class Results2DOp extends AMerlinOp
	{
		/**
		 * Passed to CharsetMap so it can recognise this operation's CSV files and recover the
		 * model name from them.
		 */
		private final String d_fnSuffix;
		/**
		 * Takes a directory plus root name and returns the specific results file for this plot
		 * type.
		 */
		private final Function<File, File> d_fnMap;
		private final Function<Plot2dDlg, Plot2dDlg.IMode> d_modeMap;
		
		public Results2DOp(String fnSuffix, Function<File, File> fnMap,
				Function<Plot2dDlg, Plot2dDlg.IMode> modeMap) {
			d_fnSuffix = fnSuffix;
			d_fnMap = fnMap;
			d_modeMap = modeMap;
		}
		
		/**
		 * Keeps the file's directory, reduces its name with InfernoUtil.rootFn, and passes the
		 * result through d_fnMap; a null path gives null.
		 */
		private File getDefaultFile(String pthFilename)
		{
			if(pthFilename != null)
			{
				File f = new File(pthFilename);
				String rootFn = InfernoUtil.rootFn(f.getPath());
				return d_fnMap.apply(new File(f.getParentFile(), rootFn));
			}
			return null;
		}

		private File pickScenarioDefaultFile(MerlinApp app, MerlinData md)
		{
			try
			{
				// An unsaved model has no output location, so the plot opens without a default
				// file.
				if(md.filename == null)
					return null;
				
				List<Scenario> scenarios = new ArrayList<>(md.scenarios.flatten(Scenario.class));

				// Sorted with the shared scenario sorter before being offered, and the active
				// scenario is preselected.
				scenarios.sort(ScenarioUtil.SCENARIO_SORTER);
				
				Scenario choice = ResultsUtil.pickScenario(md, app.getMainFrame(),
						scenarios, s -> s.getName(), md.scenarios.getActive(), Intl.intl("Plot results for scenario:"));
				
				// Null means the user made no choice; the plot still opens, just with no default
				// file.
				if(choice == null)
				{
					return null;
				}
				
				ScenarioUtil.ScenarioOutputDir outDir = ScenarioUtil.getOutputDir(md.filename, choice.getName(), scenarios.size());
	
				Path outputPath = outDir.getResultsFilePath();

				// With a single scenario, offer results found next to the PTH file when none are in the output directory
				if(scenarios.size() == 1 && !getDefaultFile(outputPath.toString()).exists() && getDefaultFile(outDir.pthFileName.toString()).exists())
				{
					int option = JOptionPane.showConfirmDialog(app.getMainFrame(),
							Intl.intl("Results files were not found in the expected location. However, some existing results were found in the same directory as the PTH file. Do you want to show these results?"), Intl.intl("Current Results Not Found"), JOptionPane.YES_NO_OPTION);
	
					if(option == JOptionPane.YES_OPTION)
					{
						return getDefaultFile(outDir.pthFileName.toString());
					}
					else
					{
						return null;
					}
				}
	
				return getDefaultFile(outputPath.toString());
			}
			catch (IOException e)
			{
				// Errors resolving the output directory are reported and the plot opens with no
				// default file.
				guiUtil.showError(app, Intl.intl("File Error"), Intl.intl("Failed to resolve output directory."), e);
				return null;
			}
		}
		
		@Override
		public void run(MerlinApp app, MerlinData md)
		{
			// Plot mode is set before open, and sizing and showing come last in showDlg.
			Plot2dDlg plotPanel = new Plot2dDlg(new CharsetMap(d_fnSuffix));
			app.addFrame(plotPanel);
			plotPanel.setMode(d_modeMap.apply(plotPanel));
			plotPanel.open(app, md, pickScenarioDefaultFile(app, md));
			TimeHistoryPlots.showDlg(app, plotPanel);
		}
	}
	
	private static class RoomUsage extends Results2DOp
	{
		public RoomUsage() {
			// Room usage reads the file from FileUtil.getNodesFn and plots in count mode.
			super("_rooms.csv", f -> FileUtil.getNodesFn(f.getParentFile(), f.getName()),
					dlg -> dlg.getCountMode());
		}
	}
	
	private static class DoorFlow extends Results2DOp
	{
		public DoorFlow() {
			super("_doors.csv", f -> FileUtil.getDoorsFn(f.getParentFile(), f.getName()),
					dlg -> dlg.getFlowRateMode());
		}
	}
	
	private static class MeasurementRegionsRate extends Results2DOp
	{
		public MeasurementRegionsRate() {
			super("_measurement-regions.csv", f -> FileUtil.getRegionsFn(f.getParentFile(), f.getName()),
					dlg -> dlg.getVelocityMode());
		}
	}
	
	/**
	 * Chooses the text encoding of a results CSV. For a file ending in the suffix, e.g.
	 * "model_doors.csv" with "_doors.csv", the model name "model" locates the PFR results file; if
	 * that file's version is below V01 the result is empty, otherwise UTF-8. A missing PFR file, a
	 * name without the suffix, or any failure while reading all fall through to UTF-8.
	 */
	private static class CharsetMap implements Function<File, Optional<Charset>>
	{

		private final String d_suffix;
		
		public CharsetMap(String inputSuffix) {
			d_suffix = inputSuffix;
		}
		
		@Override
		public Optional<Charset> apply(File t)
		{
			String name = t.getName();
			if(name.endsWith(d_suffix))
			{
				String modelName = name.substring(0, name.length() - d_suffix.length());
				File pfrFile = FileUtil.getResultsFn(t.getParentFile(), modelName);
				if(pfrFile.exists())
				{
					try
					{
						TeciProps pfr = PFRReader.read(pfrFile);
						PFRFile.Version ver = PFRReader.getVersion(pfr);
						if(ver.compareTo(PFRFile.Version.V01) < 0)
							return Optional.empty();
					}
					catch(Throwable t2)
					{}
				}
			}
			return Optional.of(StandardCharsets.UTF_8);
		}
		
	}
	
	private static void showDlg(MerlinApp app, Plot2dDlg plotPanel)
	{
		JFrame mainFrame = app.getMainFrame();
		// Two thirds of the main frame in each direction, e.g. a 1200 by 900 frame gives an 800 by
		// 600 plot window.
		plotPanel.setSize(mainFrame.getWidth() * 2 / 3, mainFrame.getHeight() * 2 / 3);
		plotPanel.setLocationRelativeTo(app.getMainFrame());
		plotPanel.setVisible(true);
	}
}
