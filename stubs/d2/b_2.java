/* Stand-in for Firebase's Provider (a value handed over when it exists). */
package d2;

public interface b_2<T> {
    T get();
}
