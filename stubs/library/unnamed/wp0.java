// Stand-in for the player library's timeline type of this name, which can't be had here: a plain
// type only, so that the listener callbacks compile.
package unnamed;

public class wp0 {
}
