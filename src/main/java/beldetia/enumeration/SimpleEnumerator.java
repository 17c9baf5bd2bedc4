/*
 * Yields clones of a template molecule with all atoms selected. In sequential mode it yields one
 * clone after each setMol; while random mode is on, clones keep coming without end.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Enumerator that returns a copy of the template molecule.
 *
 */
public class SimpleEnumerator extends MolEnumerator {
    
    private Molecule template = null;
    /**
     * Set by setMolInternal and cleared by the first nextElement0, so sequential mode yields
     * exactly one molecule per template.
     */
    private boolean pending = false;
    
    public SimpleEnumerator() {
        
    }
    
    public SimpleEnumerator(Molecule mol) {
        setMol(mol);
    }

    @Override
    public void setMolInternal(Molecule mol) {
        template = mol;
        pending = true;
    }

    @Override
    public Object clone() {
        SimpleEnumerator cloned = (SimpleEnumerator) super.clone();
        cloned.template = template;
        return cloned;
    }
    
    @Override
    public boolean hasMoreElements0() {
        // Random mode never runs out, since pending is then ignored.
        return pending || random;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setRandom(boolean isRandom) {
        super.setRandom(isRandom);
    }
    
    @Override
    protected Molecule nextElement0() {
        if (hasMoreElements0()) {
            final Molecule m = template.cloneMolecule();
            SelectionUtil.select(m);
            pending = false;
            return m;
        }
        return null;
    }
    
    
}
