/*
 * Holds one favourite remote peer; tag marks entries seen during a favourites sync.
 */
package hr.elririx.wirelends;

public class Favorite {

    public long id;
    public int device;
    public String idstr;
    public String name;
    boolean tag;

}
