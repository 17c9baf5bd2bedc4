// Stand-in for the maker's toolkit class beldetia.struc.CTransform3D: a translation of atom coordinates.
package beldetia.struc;

public class CTransform3D {

    double dx;
    double dy;
    double dz;

    public void setTranslation(double x, double y, double z) {
        dx = x;
        dy = y;
        dz = z;
    }
}
