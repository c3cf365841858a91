// Stand-in for the binding of the Unity engine's native code, which is not part of this build:
// it binds nothing.
package apkvision;

public class apkvision_2 {
    public static void register(int index, Class<?> type) {
    }
}
