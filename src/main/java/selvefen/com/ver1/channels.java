/*
 * An empty public class with no fields, methods or constructors.
 */
package selvefen.com.ver1;

public class channels {
}
