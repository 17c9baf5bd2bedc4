// Stand-in for the maker's toolkit class beldetia.struc.SelectionMolecule: a selection of atoms and bonds
// of molecules; it does not own them.
package beldetia.struc;

public class SelectionMolecule extends MoleculeGraph {
}
