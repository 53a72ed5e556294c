package com.google.firebase.o;

import com.google.firebase.components.n;
import com.google.firebase.components.u;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements i {
	private final String a;
	private final e b;

	d_2(Set<g> libraryVersions, e platformInfoRegistry) {
		this.a = d(libraryVersions);
		this.b = platformInfoRegistry;
	}

	/**
	 * Joins each entry as "b()/c()", separated by single spaces with no trailing space, in the
	 * set's iteration order. Two entries give "x/1 y/2"; an empty set gives "".
	 */
	private static String d(Set<g> libraryVersions) {
		StringBuilder sb = new StringBuilder();
		Iterator<g> iter = libraryVersions.iterator();

		while(iter.hasNext()) {
			g lib = iter.next();
			sb.append(lib.b()).append('/').append(lib.c());
			if (iter.hasNext()) {
				sb.append(' ');
			}
		}

		return sb.toString();
	}

	public static n<i> b() {
		n.b_2 builder = n.a(i.class);
		builder.b(u.k(g.class));
		builder.e((container) -> {
			Set<g> versions = container.e(g.class);

			i userAgentPublisher = new d_2(versions, e.a());
			return userAgentPublisher;
		});
		return builder.c();
	}

	@Override
	public String a() {
		// The space is added only when the registry has entries, so the result never ends in a
		// space.
		if (this.b.b().isEmpty()) {
			return this.a;
		} else {
			return this.a + ' ' + d(this.b.b());
		}
	}
}
