// Stand-in for the maker's toolkit class beldetia.struc.sgroup.DataSgroup: a named data field on atoms.
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

public class DataSgroup extends Sgroup {

    private String fieldName;
    private String data;

    public DataSgroup(Molecule parent) {
        super(parent, 10);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    protected Sgroup cloneSgroup(Map<MolAtom, MolAtom> am, Map<MolBond, MolBond> bm) {
        DataSgroup c = new DataSgroup(null);
        c.fieldName = fieldName;
        c.data = data;
        return copyInto(c, am);
    }
}
