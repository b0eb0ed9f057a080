/*
 * Wraps a generic Java type in a value that can be compared and used as a key. Each token stores
 * the type canonicalized by Gson's $Gson$Types, its raw class, and a hash computed once at
 * construction. A token is made either by an anonymous subclass, whose generic superclass supplies
 * the type argument, or by the static get methods for a Type or Class already in hand.
 */
package e.a.a.x;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken <T> {
    public final Type getType() {
        return type;
    }
    public final Class<? super T> getRawType() {
        return rawType;
    }
    @Override
    public final boolean equals(Object o) {
        // Compares canonical types structurally, so a token from get and one from a subclass for
        // the same type are equal.
        return o instanceof TypeToken
                && $Gson$Types.equals(type, ((TypeToken<?>) o).type);
    }
    @Override
    public final int hashCode() {
        return this.hashCode;
    }
    @Override
    public final String toString() {
        return $Gson$Types.typeToString(type);
    }
    
    final Type type;
    final Class<? super T> rawType;
    final int hashCode;
    
    public static TypeToken<?> get(Type type) {
        return new TypeToken(type);
    }
    
    public static <T> TypeToken<T> get(Class<T> type) {
        return new TypeToken(type);
    }
    
    protected TypeToken() {
        this.type = getSuperclassTypeParameter(getClass());
        this.rawType = (Class<? super T>)$Gson$Types.getRawType(this.type);
        this.hashCode = this.type.hashCode();
    }
    
    TypeToken(Type type) {
        $Gson$Preconditions.checkNotNull(type);
        this.type = $Gson$Types.canonicalize(type);
        this.rawType = (Class<? super T>)$Gson$Types.getRawType(this.type);
        this.hashCode = this.type.hashCode();
    }
    
    /**
     * A subclass written without a type argument has a plain Class as its generic superclass and
     * is rejected. Otherwise the first type argument is used.
     */
    static Type getSuperclassTypeParameter(Class<?> childClass) {
        Type superType = childClass.getGenericSuperclass();
        
        if(superType instanceof Class)
            throw new RuntimeException("Missing type parameter.");
        
        return $Gson$Types.canonicalize(
            ((ParameterizedType)superType).getActualTypeArguments()[0]);
    }
}
