package beldetia.marvin.calculations;

import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.MolFilter;
import beldetia.util.StringUtil;
import beldetia.util.ValenceFilter;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class implements a {@link CalculatorPlugin Marvin calculator plugin}.
 * It enumerates or counts the structures in a Markush library.<br>
 * Enumeration parameters can be specified by {@link #setParameters setParameters method}.
 * <br>Parameters:<br>
 * <code> max</code> maximum number of enumerated structures (no limit by default)<br>
 * <code> num</code> number of random structures (falls back to <code>max</code>, default 1)<br>
 * <code> random=false</code> whether generate random structures<br>
 * <code> code=false</code> whether the Markush code of enumerate will be generated or not<br>
 * <code> structureid=null</code> a prefix to add to Markush code<br>
 * <code> valencecheck=false</code> whether check valence after enumeration<br>
 * <code> calctype</code> if this parameter equals to "countonly" only count of structures will be produced (<code>mode</code> parameter may apply);
 * if it equals to "random" random sampling will be started<br>
 * <code> alignscaffold</code> aligns scaffold<br>
 * <code> coloring</code> coloring mode: "none", "all", or containing "scaffold" and/or "rgroups"<br>
 * <code> scaffold</code> colours the scaffold atoms<br>
 * <code> rgroups</code> colours the R-group atoms<br>
 * 
 * @see #getResultTypes getResultTypes method
 */
public class MarkushEnumerationPlugin extends CalculatorPlugin {

	private static final String WARNING = "The number of enumerated structures >=  2^63\n" +
											"(arithmetical overflow, only 100 000 will be generated)";
	/**
	 * COUNT, ENUMERATE and RANDOM are calcType values. SMALL to STRING choose the form in which
	 * getResult returns the "count" type.
	 */
	private static final int COUNT = 0;
    private static final int ENUMERATE = 1;
    private static final int RANDOM = 2;
    private static final int SMALL = 0;
    private static final int LARGE = 1;
    private static final int MAGNITUDE = 2;
    private static final int STRING = 3;
    
	/**
	 * A filter for valence error check
	 */
	public static final MolFilter FILTER_VALENCE = ValenceFilter.INSTANCE;
	
	/** No coloring set. */
	public static final int COLORING_NONE = 0;
	
	/** Color core atoms. */
	public static final int COLORING_SCAFFOLD = 1;
	
	/** Color R-groups. */
	public static final int COLORING_RGROUPS = 2;
	
	/** Color all substituents. */
	public static final int COLORING_ALL = 3;
	
	/* --- --- --- */

	private MarkushEnumeratorFactory enumeratorFactory = new MarkushEnumeratorFactory();
	private ExpansionCounter expansionCounter = new ExpansionCounter();
	private MolEnumerator enumerator = null;
	
	private MolFilter filter = null;
	private int[] atoms = null; // substituents
	/**
	 * -1 means no limit. In random mode run() replaces -1 with 1.
	 */
	private long maxStructureCount = -1L;
	private long structureCount = 0L;
	/**
	 * This is the structure count capped by maxStructureCount and Integer.MAX_VALUE. It is -1 only
	 * when the count overflowed and no limit is set.
	 */
	private int limitedStructureCount = 0;
	
	private int countMode = COUNT;
	private int calcType = ENUMERATE;
	private boolean enumerateHomology = true;
	private Molecule[] structures = null;
	private boolean usesSelectedAtoms = false;
	
	private boolean enumCodeNeeded = false;
	private String structureId = null;
	private boolean alignScaffold = false;
	private int coloring = COLORING_NONE;
		
	private static String[] TYPE_RANGE = {"structures", "count", "allcount"};
	private Object[] resultTypes = {"structures"};
	/**
	 * Structures handed out since the last run(). It is counted only in non-random mode.
	 */
	private int returnedCount = 0;
	
	public boolean isLicensed() {
		// enumerator is null before the first non-count input, so then only the counter's license
		// is checked.
		return expansionCounter.isLicensed() && (enumerator == null || enumerator.isLicensed());
	}

	public void setLicenseEnvironment(String environment) {
		super.setLicenseEnvironment(environment);
		expansionCounter.setLicenseEnvironment(environment);
		if (enumerator != null) {
			enumerator.setLicenseEnvironment(environment);
		}
	}

	/* --- plugin parameters --- */

	public String getProductName() {
		return "Markush Enumeration Plugin";
	}

	public boolean handlesMultiFragmentMolecules() {
		return true;
	}

	public void setParameters(Properties param) throws PluginException {
		// This is reset on every call. In the countonly branch, max, code, coloring and alignment
		// keep their previous values.
		resultTypes = new Object[]{"structures"};
		String calctype = param.getProperty("calctype");
		if ("countonly".equals(calctype)) {
			calcType = COUNT;
			resultTypes[0] = "count";
			String mode = param.getProperty("mode");
			countMode = SMALL;
			if ("large".equalsIgnoreCase(mode)) {
				countMode = LARGE;
			} else if ("magnitude".equalsIgnoreCase(mode)) {
				countMode = MAGNITUDE;
			} else if ("string".equalsIgnoreCase(mode)) {
				countMode = STRING;
			}
		} else {
			String types = param.getProperty("type");
			if (types != null) {
				// Each comma-separated name is checked against TYPE_RANGE before it is stored in
				// resultTypes.
				StringTokenizer st = new StringTokenizer(types, ",");
				resultTypes = new Object[st.countTokens()];
				int i = 0;
				while (st.hasMoreTokens()) {
					String type = st.nextToken();
					checkType(type, TYPE_RANGE);
					resultTypes[i++] = type;
				}
			}

			// Either calctype=random or random=true selects random sampling.
			calcType = ("random".equals(calctype) || "true".equalsIgnoreCase(param.getProperty("random"))) ? RANDOM : ENUMERATE;

			long max = -1L;
			switch (calcType) {
			case ENUMERATE:
					max = Long.parseLong(param.getProperty("max", "-1"));
				break;
			case RANDOM:
					// In random mode num takes precedence. If it is absent or -1, max is used,
					// defaulting to 1. A non-numeric value throws NumberFormatException.
					max = Long.parseLong(param.getProperty("num", "-1"));
					if (max == -1)
						max = Long.parseLong(param.getProperty("max", "1"));
				break;
			}

			setMaxStructureCount(max);
			setEnumCodeNeeded("true".equalsIgnoreCase(param.getProperty("code")));
			String structureID = param.getProperty("structureid");
			if (structureID == null)
				structureID = param.getProperty("structureID");
			// A non-null id also switches code generation on, overriding code=false set just
			// above.
			setStructureID(structureID);
			int coloring = 0;
			if ("true".equalsIgnoreCase(param.getProperty("scaffold"))) {
				coloring = coloring | COLORING_SCAFFOLD;
			}
			if ("true".equalsIgnoreCase(param.getProperty("rgroups"))) {
				coloring = coloring | COLORING_RGROUPS;
			}
			// "none" and "all" replace flags set by scaffold/rgroups. Other values only add flags,
			// e.g. rgroups=true with coloring=scaffold gives COLORING_ALL.
			String order = param.getProperty("coloring");
			if (order != null) {
				order = order.toLowerCase();
				if ("none".equals(order)) {
					coloring = COLORING_NONE;
				} else if ("all".equals(order)) {
					coloring = COLORING_ALL;
				} else {
					if (order.indexOf("scaffold") >= 0) {
						coloring = coloring | COLORING_SCAFFOLD;
					}
					if (order.indexOf("rgroups") >= 0) {
						coloring = coloring | COLORING_RGROUPS;
					}
				}
			}
			setColoring(coloring);
			setAlignScaffold("true".equalsIgnoreCase(param.getProperty("alignscaffold")));
		}
		// An absent enumhomology sets false here, unlike the field's initial true.
		setEnumerateHomology("true".equalsIgnoreCase(param.getProperty("enumhomology")));
		setFilter("true".equalsIgnoreCase(param.getProperty("valencecheck")) ? FILTER_VALENCE : null);

		// Atoms are parsed last, so a parse failure throws after all other settings are already
		// applied.
		parseAtoms(param.getProperty("atoms"));

		
	}

	/**
	 * Implemented for backward compatibility.
	 * Switches to random enumeration.
	 */
	public void setRandomEnumeration() {
		calcType = RANDOM;
	}

	/**
	 * Implemented for backward compatibility.
	 * @return <code>true</code>, if random enumeration is set
	 */
	public boolean isRandomEnumeration() {
		return calcType == RANDOM;
	}

	/**
	 * Sets whether the generated structures should be homology enumerated.
	 * @param ehe <code>true</code>, if homology enumeration is supported
	 */
	public void setEnumerateHomology(boolean ehe) {
		enumerateHomology = ehe;
	}

	/**
	 * Returns whether homology enumeration is enabled. Homology enumeration is enabled by default.
	 * @return <code>true</code>, if homology enumeration is supported
	 */
	public boolean isHomologyEnumerated() {
		return enumerateHomology;
	}
	
	/**
	 * Enables the generation of Markush code for enumerates.
	 * @param ec <code>true</code> if the Markush code is generated
     * @see #getResultDomain(Object)
	 */
	public void setEnumCodeNeeded(boolean ec) {
		this.enumCodeNeeded = ec;
	}
	
	/**
	 * Returns if the Markush code of enumerates will be generated
     * @see #getResultDomain(Object)
	 * @return <code>true</code> if the Markush code is generated
	 */
	public boolean getEnumCodeNeeded() {
		return this.enumCodeNeeded;
	}
	
	/**
	 * Sets the structure identifier to add to Markush code
	 * @param id the structure identifier
     * @see #getResultDomain(Object)
	 */
	public void setStructureID(String id) {
		this.structureId = id;
		if (null != id) {
			setEnumCodeNeeded(true);
		}
	}
	
	/**
	 * Returns the identifier added to Markush code
     * @see #getResultDomain(Object)
	 * @return the identifier added to Markush code
	 */
	public String getStructureID() {
		return this.structureId;
	}

	/**
	 * Sets the structure filter.
	 * @param filter a structure filter used for generating structures
	 */
	public void setFilter(MolFilter filter) {
		this.filter = filter;
	}

	protected boolean isFiltered() {
		return filter != null;
	}
	
	/**
	 * Gets estimation for enumeration count, see {@link ExpansionCounter#isApproximateCount()}.
	 * @return whether the structure count is approximate
	 */
	public boolean isApproximateCount() {
		return expansionCounter.isApproximateCount();
	}

	private void parseAtoms(String atoms_string) throws PluginException {
		if (atoms_string == null) {
			this.atoms = null;
			return;
		}
		try {
			this.atoms = StringUtil.parseInts(atoms_string);
			for (int i = 0; i < atoms.length; i++) {
				// Converts the 1-based input to 0-based in place, e.g. "1,3" becomes {0, 2}. Zero
				// or negative values are rejected.
				if (--atoms[i] < 0) {
					throw new PluginException("Atoms are not set properly.");
				}
			}
		} catch (NumberFormatException ex) {
			throw new PluginException("Atoms are not set properly.");
		}
	}

	/**
	 * Sets the number of generated structures. No limitation for -1.
	 * @param max the maximal number of enumerates
	 */
	public void setMaxStructureCount(long max) {
		this.maxStructureCount = max;
	}
	
	/**
	 * Sets flag to align scaffold
	 * @param alignScaffold <code>true</code> if scaffold should be aligned
	 */
	public void setAlignScaffold(boolean alignScaffold) {
		this.alignScaffold = alignScaffold;
	}
	
	/**
	 * Return the aligningscaffold flag
	 * @return the actual value of the aligningscaffold flag
	 */
	public boolean getAlignScaffold() {
		return this.alignScaffold;
	}
	
	/**
	 * Sets coloring flags
	 * @param color color flags
	 */
	public void setColoring(int color) {
		this.coloring = color;
	}
	
	/**
	 * Returns the current coloring flags
	 * @return <code>ored</code> value of the coloring flags
	 */
	public int getColoring() {
		return this.coloring;
	}

	/**
	 * Cleaning is requested only when the layout is not kept by scaffold alignment or coloring.
	 */
	protected boolean isCleanNeeded() {
		return !alignScaffold && coloring == COLORING_NONE;
	}
	
	/**
	 * Does not check the input; every molecule is accepted.
	 *
	 * @param mol the input molecule
	 * @throws PluginException never thrown here
	 */
	public void checkMolecule(Molecule mol) throws PluginException {
	}

	/**
	 * Sets the input structure. Sets the initial enumeration position.
	 *
	 * @param input the input structure
	 * @throws PluginException if the enumerator cannot be created for the structure
	 */
	protected void setInputMolecule(Molecule input) throws PluginException {
		usesSelectedAtoms = false;
		// Explicit atom indices take precedence over the atom selection. If neither exists, null
		// is passed on.
		int[] atoms = (this.atoms == null) ? findSelectedAtoms(input) : this.atoms;
		// Count mode builds no enumerator, so one from an earlier non-count input stays in place.
		if (calcType != COUNT) {
			enumeratorFactory.setFilter(filter);
			enumeratorFactory.setRandom(calcType == RANDOM);
			enumeratorFactory.setAlignScaffold(alignScaffold);
			enumeratorFactory.setColoring(coloring);
			enumeratorFactory.setEnumCodeNeeded(enumCodeNeeded);
			enumeratorFactory.setStructureID(structureId);
			enumeratorFactory.setEnumerateHomology(enumerateHomology);
			// R-logic enumeration is always disabled here, whatever the parameters.
			enumeratorFactory.setEnumerateRLogic(false);
			
			try {
				enumerator = enumeratorFactory.createEnumerator(input, atoms);
			} catch (IllegalArgumentException e) {
				throw new PluginException(e);
			}
			// Each new enumerator needs the environment, because setLicenseEnvironment only
			// reached the previous instance.
			enumerator.setLicenseEnvironment(licenseEnvironment);
		}
		expansionCounter.setEnumerateHomology(enumerateHomology);
		expansionCounter.setMolecule(input, atoms);
	}

    /**
     * Returns indices of selected atoms in the graph union, or null if none is selected. Outside
     * count mode it also clears their selection on the input. The first pass only sizes the array.
     */
    private int[] findSelectedAtoms(Molecule input) {
        int n = 0;
        MoleculeGraph mol = input.getGraphUnion();
        for (int i = 0, s = mol.getAtomCount(); i < s; i++) {
            if (mol.getAtom(i).isSelected()) {
                ++n;
            }
        }
        if (n == 0) {
            return null;
        }
        
        usesSelectedAtoms = true;
        int j = 0;
        int ret[] = new int[n];
        for (int i = 0, s = mol.getAtomCount(); i < s; i++) {
            if (mol.getAtom(i).isSelected()) {
            	if (calcType != COUNT) {
            		mol.getAtom(i).setSelected(false);
            	}
                ret[j++] = i;
            }
        }
        return ret;
    }
    
	/**
	 * Calculates structures using Markush generator.
	 *
	 * @return <code>true</code> only in the case of successful run
	 * @throws PluginException if counting the expansions fails
	 */
	public boolean run() throws PluginException {
		structures = null;

		try {
			// An overflow is stored as -1; updateLimitedCount and getRemark rely on that sentinel.
			structureCount = expansionCounter.countExpansions();
		} catch (ExpansionCounter.ArithmeticOverflowException e) {
			structureCount = -1L;
		} catch (IllegalArgumentException e) {
			throw new PluginException(e);
		} catch (ExpansionException e) {
			throw new PluginException(e);
		}
		// In random mode the count is the requested sample size. The default of 1 is written back
		// into maxStructureCount, so it persists across runs.
		if (calcType == RANDOM) {
			if (maxStructureCount == -1L) {
				maxStructureCount = 1L;
			}
			structureCount = maxStructureCount;
		}
		updateLimitedCount();
		// Resetting here restarts the limit check in hasMoreStructures for the new run.
		returnedCount = 0;
		return true;
	}

	/**
	 * Counts all possible combination.
	 *
	 * @return number of combinations
	 * @throws PluginException in case of error
	 */
	public BigInteger countEnumerations() throws PluginException {
		try {
			return expansionCounter.countExpansionsLarge();
		} catch (ExpansionException e) {
			throw new PluginException(e);
		}
	}
	
		/**
		 * Counts all possible combination.
		 *
		 * @return number of combinations in magnitude mode
		 * @throws PluginException in case of error
		 */
		public int countEnumerationsMagnitude() throws PluginException {
			try {
				return expansionCounter.countExpansionsMagnitude();
			} catch (ExpansionException e) {
				throw new PluginException(e);
			}
		}

	/**
	 * Gets the number of possible enumerates.
	 *
	 * @return the number of possible enumerates or -1 in case of arithmetical overflow
	 * @see MarkushEnumerationPlugin#countEnumerations
	 */
	public long getStructureCount() {
		return structureCount;
	}

	/**
	 * Return the number of enumerated structures.
	 */
	public int getLimitedStructureCount() {
		return limitedStructureCount;
	}

	private void updateLimitedCount() {
		// Uses the limit when the count overflowed or exceeds a set limit. Otherwise the count is
		// used. E.g. count 500 with max 100 gives 100; count -1 with max -1 stays -1.
		long min = structureCount == -1L || maxStructureCount != -1L
				&& structureCount > maxStructureCount ? maxStructureCount
				: structureCount;
		// Clamped to int range; -1 passes through unchanged.
		limitedStructureCount = min < Integer.MAX_VALUE ? (int)min : Integer.MAX_VALUE;
		if (enumerator != null) {
			enumerator.setNumberOfRandomEnumeratesToGenerate(effectiveLimit());
		}
	}
	
	private int effectiveLimit() {
		// Treats -1 (unlimited) as Integer.MAX_VALUE.
		return limitedStructureCount != -1 ? limitedStructureCount : Integer.MAX_VALUE;
	}

	/**
	 * Checks if all of the structures are generated.
	 *
	 * @return <code>true</code> if further structure can be generated
	 */
	public boolean hasMoreStructures() {
		// Stops at the limit even while the enumerator still has elements.
		return returnedCount < effectiveLimit() && enumerator.hasMoreElements();
	}

	/**
	 * Gets the next structure.
	 *
	 * @return <code>null</code> if no more structures available
	 * @see MarkushEnumerationPlugin#hasMoreStructures
	 */
	public Molecule getNextStructure() {
		if (hasMoreStructures()) {
			try {
				return enumerator.nextElement();
			} finally {
				// This is in finally, so a structure counts even when nextElement throws. Random
				// mode never counts here; its cap is the number passed to the enumerator in
				// updateLimitedCount.
				if (!isRandomEnumeration() && limitedStructureCount != -1) {
					++returnedCount;
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Gets the next structure in aromatized form.
	 *
	 * @return a next structure in aromatized form or <code>null</code> if none more
	 */
	public Molecule getNextAromatizedStructure() {
		Molecule retv = getNextStructure();
		if (retv != null) {
			retv.aromatize();
		}
		return retv;
	}

	/**
	 * Gets all of the structures.
	 *
	 * @return an array of structures
	 * @throws PluginException if number of structures <code>&gt;</code><tt>Integer.MAX_VALUE</tt>
	 */
	public Molecule[] getStructures() throws PluginException {
		// Without a limit, the full count must be known and fit in an int array.
		if (maxStructureCount == -1L && (structureCount == -1L || structureCount > Integer.MAX_VALUE)) {
			throw new PluginException("Too many structures: call setMaxStructureCount(long) to set the number of strucutres to be returned");
		}

		// With no limit, the check above guarantees structureCount fits in an int.
		int count = maxStructureCount == -1L ? (int)structureCount : limitedStructureCount;
		// The array is cached until the next run(), so repeated calls return the same instances.
		if (structures == null) {
			structures = new Molecule[count];
			for (int i = 0; i < structures.length; i++) {
				structures[i] = getNextStructure();
				if (structures[i] == null) {
					// Trims the array when the enumerator runs out early. The new length equals i,
					// which ends the loop.
					structures = Arrays.copyOf(structures, i);
				}
			}
		}
		return structures;
	}

	/**
	 * Gets all structures in aromatized form.
	 *
	 * @return an array of structures in aromatized form
	 * @throws PluginException if number of structures <code>&gt;</code><tt>Integer.MAX_VALUE</tt>
	 */
	public Molecule[] getAromatizedStructures() throws PluginException {
		Molecule[] retv = getStructures();
		Molecule[] aromatized = new Molecule[retv.length];
		for (int i = 0; i < retv.length; i++) {
			// Cloning keeps the cached array from getStructures in its non-aromatized form.
			aromatized[i] = retv[i].cloneMolecule();
			aromatized[i].aromatize();
		}
		return aromatized;
	}

	/**
	 * Gets the result structures as a document source.
	 *
	 * @return a <code>PluginMDocSource</code>
	 */
	public PluginMDocSource getResultSource() throws PluginException {
		// The iterator reads the enumerator directly and ignores returnedCount. The record count
		// passed is limitedStructureCount.
		return new ResultSource(new ResultIterator(enumerator), limitedStructureCount, enumCodeNeeded);
	}
	
	/**
	 * When code generation is on, appends each structure's "Markush code" property to its document
	 * label.
	 */
	private class ResultSource extends PluginMDocSource {
		private boolean markush = false;
		
		public ResultSource(Iterator iterator, int count, boolean mark) {
			super(iterator, count);
			this.markush = mark;
		}
		
		@Override
		public String getDocLabel(int serial, MDocument document) {
			String docLabel = super.getDocLabel(serial, document);
			if (markush) {
				Molecule graph = (Molecule) document.getMainMoleculeGraph();
				docLabel += "    " + graph.getProperty("Markush code");
			}
			return docLabel;
		}
	}
	
    private class ResultIterator implements Iterator {
        private MolEnumerator enumerator = null;

        public ResultIterator(MolEnumerator enumerator) {
            this.enumerator = enumerator;
	}

        public boolean hasNext() {
            return enumerator.hasMoreElements();
	}

        public Object next() {
            // Returns null instead of throwing once the enumerator is exhausted.
            return hasNext() ? CalculatorPlugin.getDocument(enumerator.nextElement()) : null;
	}

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
	}
	}

	/* --- result types --- */

	public Object[] getResultTypes() {
		return resultTypes;
	}

	public int getResultDomain(Object type) {
		return 4;
	}

	public int getResultCount(Object type) {
		// Only "structures" has more than one result; every other type yields a single value.
		return type.toString().equalsIgnoreCase("structures") ? getLimitedStructureCount() : 1;
	}

	public String getTypeString(Object type) {
		if (type.toString().toLowerCase().equals("count")) {
			return "Markush library size";
		} else {
			return type.toString();
		}
	}

	public Object getResult(Object type, int i) throws PluginException {
		String s_type = type.toString();

		if (s_type.equalsIgnoreCase("structures")) {
			return getStructures();
		} else if (s_type.equalsIgnoreCase("count")) {
			// LARGE returns a BigInteger, MAGNITUDE an Integer exponent and STRING text. SMALL
			// returns a Long that is -1 on overflow.
			switch (countMode) {
				case LARGE:
					return countEnumerations();
				case MAGNITUDE:
					return new Integer(countEnumerationsMagnitude());
				case STRING:
					return getLibrarySizeString();
				case SMALL:
				default:
					return new Long(getStructureCount());
			}
		} else {
			throw new PluginException("Unknown type: " + type);
		}
	}

	public Object getResult(Object type, String atomIndices) throws PluginException {
		// Reparses the atom indices, resets the molecule and reruns, then returns the first
		// result.
		parseAtoms(atomIndices);
		setMolecule(getCalcMolecule());
		run();
		return getResult(type, 0);
	}

	public String getResultAsString(Object type, int i, Object result) throws PluginException {
		if (result instanceof Molecule) {
			// Structures are rendered as SMARTS, one per line for arrays.
			return ((Molecule)result).toFormat("smarts");
		} else if (result instanceof Molecule[]) {
			Molecule[] molecules = (Molecule[])result;
			StringBuffer output = new StringBuffer();
			for (int j = 0; j < molecules.length; j++) {
				if (j > 0) {
					output.append('\n');
				}
				output.append(molecules[j].toFormat("smarts"));
			}
			return new String(output);
		} else if (result instanceof Number) {
			return result.toString();
		} else if (result instanceof String) {
			return (String)result;
		}
		
		throw new PluginException("Result should be a molecule or integer object\ninstead of: " + result);
	}

	/**
	 * Returns a warning message if the counting was over 2^63 -1 (arithmetical overflow).
	 * @return the overflow warning, or <code>null</code> if there was no overflow
	 */
	public String getRemark() {
		if (calcType == COUNT) {
			return null;
		}
		
		// Warns only when the count overflowed and no limit was set, so the limited count is also
		// -1.
		return getStructureCount() == -1L && getLimitedStructureCount() == -1 ? WARNING : null;
	}
	
	/* --- Convenience methods used for title and result display --- */
	/**
	 * Returns the size of the Markush library as numeric String
	 * @return the size of the Markush library as numeric String
	 * @throws PluginException in case of any error
	 */
	public String getLibrarySizeString() throws PluginException {
		if (calcType == RANDOM) {
			// Random mode has no library size. MarkushEnumerationPluginDisplay uses the null to
			// choose its random title.
			return null;
		}

		long structCount = getStructureCount();
		int magnitude = countEnumerationsMagnitude();
		String count = "~ 10^" + magnitude;
		// On overflow only the magnitude is returned. Otherwise the exact count is returned, with
		// the magnitude added above 10^5, e.g. "1234567 (~ 10^6)".
		return (structCount == -1L) ? count : String.valueOf(structCount)
				+ (magnitude > 5 ? " (" + count + ")" : "");
	}
	
	/**
	 * Returns the group molecule with the number of all Markush combinations
	 * displayed at the molecule
	 * @return {@link Molecule} object to be displayed as result
	 * @throws PluginException in case of any error
	 */
	public Molecule getResultMolecule() throws PluginException {
		Molecule mol = getDisplayMolecule();
		String maxCount = (isApproximateCount() ? "~ " : "") + getLibrarySizeString();
		// The label distinguishes counts limited to selected atoms from whole-library counts.
		String propertyName = usesSelectedAtoms ? "Markush library size for selected generic features" :
			"Markush library size";
		mol.setProperty(propertyName, maxCount);
		return mol;
	}
	
	public void standardize(Molecule mol) {}
}
