/*
 * A serializable value object describing one application: its id, owning workload id, name,
 * version, title, description and dead, visible and projectable flags. Every field can be read and
 * written through a matching getter and setter. The counts default to zero and the strings to null
 * until they are set.
 */
package com.hp.amgr.core.api;

import java.io.Serializable;

public class AdApplication implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible between builds.
	 */
	private static final long serialVersionUID = 5540078998893981208L;
	private String id = null;
	/**
	 * Not set by the full constructor, so it stays null until setWlId is called.
	 */
	private String wlId = null;
	private String name = null;
	private String version = null;
	private String title = null;
	private String description = null;
	private boolean dead = false;
	private boolean visible = false;
	private boolean projectable = false;
	
	private int users;
	private int processes;
	
	public AdApplication() {}
	
	/**
	 * Sets every field except wlId, users and processes, which keep their defaults of null and 0.
	 */
	public AdApplication(String id, String name, String version,
			String title, String description, boolean dead, boolean visible,
			boolean projectable) {
		super();
		this.id = id;
		this.name = name;
		this.version = version;
		this.title = title;
		this.description = description;
		this.dead = dead;
		this.visible = visible;
		this.projectable = projectable;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWlId() {
		return wlId;
	}

	public void setWlId(String wlId) {
		this.wlId = wlId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDead() {
		return dead;
	}

	public void setDead(boolean dead) {
		this.dead = dead;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isProjectable() {
		return projectable;
	}

	public void setProjectable(boolean projectable) {
		this.projectable = projectable;
	}
	
}
