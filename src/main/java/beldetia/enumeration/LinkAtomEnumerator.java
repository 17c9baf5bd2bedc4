/*
 * Enumerates variants of a molecule by expanding one selected link node to each repetition count
 * between its minimum and maximum, or to randomly drawn counts in random mode. setMol picks the
 * link node to expand with a reachability search over per-atom visit states, then reads its
 * repetition range and random label. hasMoreElements0 and nextElement0 walk that range through
 * createNextMolecule, which clones the template and inserts the repeated link part via
 * ExpansionUtil.
 */
package beldetia.enumeration;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

public class LinkAtomEnumerator extends MolEnumerator{
    
    /**
     * Counts the expansions below the link atom; used only in random mode, to weight the
     * repetition counts on the first random draw.
     */
    private ExpansionCounter expansionCounter = new ExpansionCounter();


    
    /**
     * The original enumerator molecule.
     * It will be cloned to create a modified molecule at each enumerate step
     * revolving the substructure on the current linkAtom.
     */
    protected Molecule mol = null;
    
    /**
     * The index of the current linkAtom, i.e.: The atom whose
     * OuterAtoms will be reconnected in nextElement().
     */
    private int linkAtomIndex = -1;
    
    /**
     * The next repetition count used by hasMoreElements().
     */
    private int currentRepetition, maxRepetitions;
    
    /**
     * The "randomlabel" property of the current link atom, or -1.
     */
    private int enumeratorLabel;
    
    
    // atom visit states used when looking for the link node to enumerate
    private static final int UNVISITED = 0;
    private static final int REACHABLE = 1;
    private static final int EXCLUDED  = -1;
    private static final int LINKNODE  = -2;
    
    /**
     * One state per atom index of mol, zero (UNVISITED) by default, so only atoms a caller
     * pre-marks or the branch search reaches are ruled out; LINKNODE is never stored here and only
     * marks several candidates in findStartLinkNode.
     */
    private int[] visitState = null;
    
    
    /**
     * Returns the index of the link node to expand, or -1, scanning selected link nodes from the
     * highest index down. If none is UNVISITED it returns -1, and if exactly one is, that one wins
     * without further work. With several candidates, link nodes on the side branches of other link
     * nodes are marked REACHABLE first; e.g. candidates 3 and 8, where 8 hangs off a side branch
     * of 3, gives 3.
     */
    private int findStartLinkNode(Molecule mol){
        if (mol == null) return -1;
        int[] linkNodes = getLinkNodes(mol);
        
        int start = -1;
        for(int i = linkNodes.length-1; i >= 0; i--){
            int ix = linkNodes[i];
            if(visitState[ix] == UNVISITED) {
                if(start == -1){
                    start = ix;
                } else {
                    // The second candidate found ends the scan at once, since the branch search is
                    // needed either way.
                    start = LINKNODE;
                    break;
                }
            }
        }
        
        if(start == -1){
            return -1;
        } else if(start != LINKNODE){
            return start;
        }
        

        markLinkBranches(mol, linkNodes);
        
        for(int i = linkNodes.length-1; i >= 0; i--){
            int ix = linkNodes[i];
            if(visitState[ix] == UNVISITED) {
                return ix;
            }
        }
        return -1;
    }
    
    
    /**
     * Get selected link node atoms.
     */
    private static int[] getLinkNodes(Molecule mol){
        IntVector iv = new IntVector();
        int ac = mol.getAtomCount();
        for (int i = 0; i < ac; i++){
            MolAtom a = mol.getAtom(i);
            // Indices are collected in ascending order, which the reverse scans rely on to prefer
            // the highest index.
            if (a.isLinkNode() && SelectionUtil.isSelected(a))
                iv.add(i);
        }
        return iv.toArray();
    }
    
    
    /**
     * Marks the atoms reachable through the extra branches of selected
     * link nodes having more than two bonds.
     */
    private void markLinkBranches(Molecule mol, int[] linkNodes) {
        for(int i = 0; i < linkNodes.length; i++){
            MolAtom a = mol.getAtom(linkNodes[i]);
            final int bc = a.getBondCount();
            // Only nodes with more than two bonds have branches beyond the two outer atoms that
            // bound the repeating unit.
            if(SelectionUtil.isSelected(a) && bc > 2){

                //exclude link outer atoms
                final MolAtom lex0 = a.getLigand(a.getLinkNodeOuterAtom(0));
                final MolAtom lex1 = a.getLigand(a.getLinkNodeOuterAtom(1));
                
                // Each ligand other than the two outer atoms starts a side branch; the link node
                // is set to EXCLUDED during the walk so the search cannot pass back through it,
                // and its prior state is restored so it stays eligible itself.
                for(int j = 0; j < bc; j++){
                    MolAtom la = a.getLigand(j);
                    if (la != lex0 && la != lex1){
                        int temp = visitState[linkNodes[i]];
                        visitState[linkNodes[i]] = EXCLUDED;
                        markReachable(mol, la);
                        visitState[linkNodes[i]] = temp;
                    }
                }
            }
        }
    }

    
    /**
     * Depth-first walk that marks each UNVISITED atom REACHABLE and continues through its bonds
     * and through the central atom and members of each multicenter S-group ExpansionUtil returns
     * for it. Any nonzero state, including EXCLUDED or a caller-set one, stops the walk, which
     * also keeps it from looping in rings.
     */
    private void markReachable(Molecule mol, MolAtom a){
        int ai = mol.indexOf(a);
        if (visitState[ai] != UNVISITED)
            return;
        else
            visitState[ai] = REACHABLE;
        for (int i = a.getBondCount()-1; i >= 0; i--)
            markReachable(mol, a.getLigand(i));
        // also check multicenterattachment sgroup
        MulticenterSgroup[] msgroups = ExpansionUtil.getMulticenterSgroups(mol, a);
        for (int i = 0; i < msgroups.length; i++) {
            MulticenterSgroup msg = msgroups[i];
            markReachable(mol, msg.getCentralAtom());
            for (int j = msg.getAtomCount() - 1; j >= 0; j--)
                markReachable(mol, msg.getAtom(j));
        }
    }

    /**
     * Constructor for the LinkAtomEnumerator class.
     */
    public LinkAtomEnumerator(){
        super();
    }
    
    /**
     * Constructor for the LinkAtomEnumerator class.
     * @param molecule The enumerator molecule, which will
     * be cloned into modified versions, depending on the values
     * of the independent variable.
     */
    public LinkAtomEnumerator(Molecule molecule){
        this();
        setMol(molecule);
    }
    
    /**
     * Sets the template molecule.
     *
     * @param molecule The molecule object to be set. 
     */
    @Override
    public void setMol(Molecule molecule){
        setMol(molecule, (int[])null);
    }

    /**
     * Sets the template molecule with initial atom visit states.
     * @param molecule The molecule object to be set. 
     * @param atomsToEnumerate initial visit states per atom index, or null.
     */
    public void setMol(Molecule molecule, int[] atomsToEnumerate){
    	
    	// The array is sized to the new molecule, so states from a previous molecule are dropped;
    	// a supplied array longer than the atom count makes arraycopy throw, and a shorter one
    	// leaves the remaining atoms UNVISITED.
    	visitState = new int[molecule.getAtomCount()];
    	//copy user input if any
    	if(atomsToEnumerate != null){
    		System.arraycopy(atomsToEnumerate,0,visitState,0,atomsToEnumerate.length);
    	}

        mol = molecule;
        // Must run after mol and visitState are set, since the link node search reads both.
        updateLinkAtomState();
    }



    private Molecule buildLinkedMolecule(int rep){
         // Only the clone is changed, so every repetition starts from the same template structure.
         Molecule molnew = (Molecule)mol.clone();
         molnew.setValenceCheckEnabled(false);

         final MolAtom linkAtom = molnew.getAtom(linkAtomIndex);
         // Bit 0 of coloring together with a nonzero set sequence on the link atom decides the
         // flag passed to insertLinkPart.
         final boolean setSeqEnabled = (this.coloring & 1) != 0 &&
         linkAtom.getSetSeq() != 0;
         ExpansionUtil.insertLinkPart(molnew, linkAtom, rep, setSeqEnabled);
         
         return molnew;
        
    }

    /**
     * Re-points the two outer atom slots at whichever bond positions now hold lbonds[0] and
     * lbonds[1], matched by identity, and resets the repetition range from lreps as min then max.
     */
    private static void restoreLinkData(MolAtom la, MolBond[] lbonds, int[] lreps){
        for (int i = la.getBondCount()-1; i >= 0; i--){
            MolBond b = la.getBond(i);
            if (b == lbonds[0]) la.setLinkNodeOuterAtom(0, i);
            else if (b == lbonds[1]) la.setLinkNodeOuterAtom(1, i);
        }
        la.setMinRepetitions(lreps[0]);
        la.setMaxRepetitions(lreps[1]);
    }

    
    @Override
	public Object clone(){
        // The copy shares the same template molecule reference and starts at the same position in
        // the repetition range.
        LinkAtomEnumerator enumerator = (LinkAtomEnumerator)super.clone();
        
        enumerator.mol = mol;
        enumerator.linkAtomIndex = linkAtomIndex;
        enumerator.currentRepetition = currentRepetition;
        enumerator.maxRepetitions = maxRepetitions;
        enumerator.enumeratorLabel = enumeratorLabel;
        return enumerator;
    }
    
    private void updateLinkAtomState(){
        linkAtomIndex = findStartLinkNode(mol);
        if (linkAtomIndex != -1){
            // With no link node found the repetition fields keep their old values, which
            // hasMoreElements0 never reads because it checks linkAtomIndex first.
            currentRepetition = mol.getAtom(linkAtomIndex).getMinRepetitions();
            maxRepetitions = mol.getAtom(linkAtomIndex).getMaxRepetitions();
        }
        // The label must be an Integer in the "randomlabel" property; -1 means no link node or no
        // label.
        enumeratorLabel = linkAtomIndex == -1 ? -1 : mol.getAtom(linkAtomIndex).containsPropertyKey("randomlabel")
                                 ? (Integer)mol.getAtom(linkAtomIndex).getProperty("randomlabel"):-1;
    }

    @Override
    protected boolean hasMoreElements0(){
        // Range 1..3 yields repetitions 1, 2 and 3, then ends; random mode also ends once
        // numOfGeneratedEnumerates reaches numOfEnums.
        boolean ret = linkAtomIndex != -1 && currentRepetition <= maxRepetitions;
        if(random && (numOfEnums - numOfGeneratedEnumerates <= 0)) 
            ret = false;
        return ret;
    }

    @Override
    protected Molecule nextElement0(){
        assert this.random == random;
        if (hasMoreElements0())
            return createNextMolecule(random);
        else
            return null;
    }
    
    private int getLinkAtomMinRepetitions(){    
        return mol.getAtom(this.linkAtomIndex).getMinRepetitions();
    }
    
    @Override
    protected int getBranchIndex(){
        // Branches count from zero at the minimum repetition: with min 2 and currentRepetition 4
        // the index is 2, and range 2..4 gives getBranchCount 3.
        return currentRepetition - getLinkAtomMinRepetitions();
    }


    @Override
    protected int getBranchCount(){
        return maxRepetitions - getLinkAtomMinRepetitions() + 1;
    }
    
    @Override
    protected int getRandomBranchIndex(){
        // Draws from the per-repetition weights built in createNextMolecule.
        return randomGenerator.generate(this.randomPossibilities);
    }
    
    @Override
    protected int incrementAndGetBranchIndex(){
        return ++currentRepetition - getLinkAtomMinRepetitions();
    }

    
    private Molecule createNextMolecule(boolean random){
        int rep = 0;
        if (!random) {
            // Post-increment hands out the current count and advances to the next one.
            rep = this.currentRepetition++;
        } else {
            int minRep = mol.getAtom(this.linkAtomIndex).getMinRepetitions();
            int reps = maxRepetitions - minRep + 1; //>=1            

            // Weights are computed once and reused by later random draws.
            if (randomPossibilities == null){
                expansionCounter.setEnumerateHomology(isHomologyEnumerated());
                expansionCounter.setMolecule(mol);

                randomPossibilities = new double[reps];
                double childPossibilities;
                try{
                    // On a counting failure the child count falls back to 1.0, which gives every
                    // repetition the weight 1.
                    childPossibilities = expansionCounter.countChildrenExpansionsLarge(linkAtomIndex).doubleValue();
                }catch(ExpansionException ex){
                    childPossibilities = 1.0;
                }
                
                // Each repeated unit multiplies the choices below it, so repetition minRep+i
                // weighs childPossibilities raised to that count; e.g. childPossibilities 3 and
                // range 1..3 give 3, 9, 27. Counts of 1.5 or less start the chain at 1.0.
                randomPossibilities[0] = (childPossibilities > 1.5 ? Math.pow (childPossibilities, minRep) : 1.0);
                for (int i = 1; i < randomPossibilities.length; i++){
                    randomPossibilities[i] = randomPossibilities[i-1]*childPossibilities;
                }

            }

            if (this.numOfEnumsFromBranch == null){
                initNumOfEnumsFromBranch();
            }
            // The drawn branch index is shifted by the minimum to give the repetition count.
            rep = getIndexOfBranchToEnumerateFrom() + getLinkAtomMinRepetitions();
        }
        Molecule ret = buildLinkedMolecule(rep);
        if(getEnumCodeNeeded())
            setEnumCode(ret, "L" + (((Integer)mol.getAtom(linkAtomIndex).getProperty("EnumIndex"))+1) + ":" + rep);
        return ret;
    }
    
    @Override
    protected int getEnumeratorLabel(){
        return enumeratorLabel;
    }
    
}
