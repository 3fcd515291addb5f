// Stand-in for the player library's timeline type of this name, which can't be had here: a plain
// type only, so that the listener callbacks compile.
package d.b.b.a;

public class h2 {
}
