// Stand-in for the runtime's change set context: attach() makes a new current one over the
// previous; close() completes the members of a transactional change set and restores the previous.
package com.sap.cds.services.impl.changeset;

import com.sap.cds.services.changeset.ChangeSetContextSPI;
import com.sap.cds.services.changeset.ChangeSetMember;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChangeSetContextImpl implements ChangeSetContextSPI {

	private static final ThreadLocal<ChangeSetContextImpl> current = new ThreadLocal<>();

	private final ChangeSetContextImpl previous;
	private final Map<String, ChangeSetMember> members = new LinkedHashMap<>();
	private boolean transactional;
	private boolean cancelled;

	private ChangeSetContextImpl(ChangeSetContextImpl previous) {
		this.previous = previous;
	}

	public static ChangeSetContextImpl attach() {
		ChangeSetContextImpl context = new ChangeSetContextImpl(current.get());
		current.set(context);
		return context;
	}

	public static ChangeSetContextImpl current() {
		return current.get();
	}

	@Override
	public boolean hasChangeSetMember(String name) {
		return members.containsKey(name);
	}

	@Override
	public void markTransactional() {
		transactional = true;
	}

	@Override
	public void register(ChangeSetMember member) {
		members.putIfAbsent(member.getName(), member);
	}

	public void triggerBeforeClose() {
		// the stand-in has no before-close listeners
	}

	@Override
	public void markForCancel() {
		cancelled = true;
	}

	@Override
	public boolean isMarkedForCancel() {
		return cancelled;
	}

	public void close() {
		try {
			if (transactional) {
				members.values().forEach(member -> member.complete(cancelled));
			}
		} finally {
			current.set(previous);
		}
	}
}
