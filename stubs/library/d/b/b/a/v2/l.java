// Stand-in for the player library's track-selections type of this name, which can't be had here:
// a plain type only, so that the listener callbacks compile.
package d.b.b.a.v2;

public class l {
}
