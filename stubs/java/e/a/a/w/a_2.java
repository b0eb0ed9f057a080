// Stand-in for the precondition check e.a.a.x.a_2 calls: it hands on to Gson's $Gson$Preconditions.
package e.a.a.w;

import com.google.gson.internal.$Gson$Preconditions;

public final class a_2 {
    public static <T> T a(T obj) {
        return $Gson$Preconditions.checkNotNull(obj);
    }
}
