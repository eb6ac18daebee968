// Stand-in for the support library's ArraySet: a plain java.util.Set.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
	private static final long serialVersionUID = 1L;
}
