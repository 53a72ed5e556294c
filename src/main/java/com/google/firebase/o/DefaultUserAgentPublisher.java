/*
 * Builds the user-agent string from two lists of name/version pairs. The injected LibraryVersion
 * set is formatted once in the constructor. The global registrar's versions are formatted again on
 * every getUserAgent call, so versions registered later still appear. Injected {a/1} and
 * registered {b/2} give "a/1 b/2".
 */
package com.google.firebase.o;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {
	private final String libraryVersionsUserAgent;
	/**
	 * A process-wide registrar from getInstance, read at each call rather than copied.
	 */
	private final GlobalLibraryVersionRegistrar versionRegistrar;

	DefaultUserAgentPublisher(Set<LibraryVersion> libraryVersions, GlobalLibraryVersionRegistrar platformInfoRegistry) {
		this.libraryVersionsUserAgent = toUserAgent(libraryVersions);
		this.versionRegistrar = platformInfoRegistry;
	}

	/**
	 * Joins each entry as "name/version", separated by single spaces with no trailing space, in the
	 * set's iteration order. Two entries give "x/1 y/2"; an empty set gives "".
	 */
	private static String toUserAgent(Set<LibraryVersion> libraryVersions) {
		StringBuilder sb = new StringBuilder();
		Iterator<LibraryVersion> iter = libraryVersions.iterator();

		while(iter.hasNext()) {
			LibraryVersion lib = iter.next();
			// Name and version are appended as they are, so a null in either prints as "null".
			sb.append(lib.getLibraryName()).append('/').append(lib.getVersion());
			if (iter.hasNext()) {
				sb.append(' ');
			}
		}

		return sb.toString();
	}

	public static Component<UserAgentPublisher> component() {
		Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
		// An empty set formats to "", which getUserAgent returns as is when the registry is also
		// empty.
		builder.add(Dependency.setOf(LibraryVersion.class));
		builder.factory((container) -> {
			Set<LibraryVersion> versions = container.setOf(LibraryVersion.class);

			return new DefaultUserAgentPublisher(versions, GlobalLibraryVersionRegistrar.getInstance());
		});
		return builder.build();
	}

	@Override
	public String getUserAgent() {
		// The space is added only when the registry has entries, so the result never ends in a
		// space.
		if (this.versionRegistrar.getRegisteredVersions().isEmpty()) {
			return this.libraryVersionsUserAgent;
		} else {
			return this.libraryVersionsUserAgent + ' ' + toUserAgent(this.versionRegistrar.getRegisteredVersions());
		}
	}
}
