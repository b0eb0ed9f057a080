package e.a.a.x;

import e.a.a.w.b_2;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a_2 <T> {
    public final Type b() {
        return b;
    }
    public final Class<? super T> a() {
        return (Class<? super T>)a;
    }
    @Override
    public final boolean equals(Object o) {
        return o instanceof a_2
                && b_2.a(b, ((a_2<?>) o).b);
    }
    @Override
    public final int hashCode() {
        return this.c;
    }
    @Override
    public final String toString() {
        return b_2.h(b);
    }
    
    final Type b;
    final Class<? super T> a;
    final int c;
    
    public static a_2<?> a(Type localType) {
        return new a_2(localType);
    }
    
    public static <T> a_2<T> a(Class<T> local) {
        return new a_2(local);
    }
    
    protected a_2() {
        this.b = b(getClass());
        this.a = (Class<? super T>)b_2.e(this.b);
        this.c = b.hashCode();
    }
    
    a_2(Type localType) {
        e.a.a.w.a_2.a(localType);
        this.b = b_2.b(localType);
        this.a = (Class<? super T>)b_2.e(this.b);
        this.c = b.hashCode();
    }
    
    static Type b(Class<?> childClass) {
        Type superType = childClass.getGenericSuperclass();
        
        if(superType instanceof Class)
            throw new RuntimeException("Missing type parameter.");
        
        return b_2.b(
            ((ParameterizedType)superType).getActualTypeArguments()[0]);
    }
}
