// Stand-in for the type helpers e.a.a.x.a_2 calls: each method hands on to Gson's $Gson$Types.
package e.a.a.w;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

public final class b_2 {
    public static boolean a(Type a, Type b) {
        return $Gson$Types.equals(a, b);
    }

    public static Type b(Type type) {
        return $Gson$Types.canonicalize(type);
    }

    public static Class<?> e(Type type) {
        return $Gson$Types.getRawType(type);
    }

    public static String h(Type type) {
        return $Gson$Types.typeToString(type);
    }
}
