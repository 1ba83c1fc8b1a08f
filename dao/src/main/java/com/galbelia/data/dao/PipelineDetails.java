/*
 * Serializable bean holding four strings: metaIndex, finalMeta, jobid and mapuniqueid. Each field
 * starts null and has a plain getter and setter with no checks, so any value, including null, is
 * stored as given.
 */
package com.galbelia.data.dao;

import java.io.Serializable;

public class PipelineDetails implements Serializable {

	private String metaIndex;
	
	private String finalMeta;
	
	private String jobid;
	
	private String mapuniqueid;

	public String getMetaIndex() {
		return metaIndex;
	}

	public void setMetaIndex(String metaIndex) {
		this.metaIndex = metaIndex;
	}

	public String getFinalMeta() {
		return finalMeta;
	}

	public void setFinalMeta(String finalMeta) {
		this.finalMeta = finalMeta;
	}

	public String getJobid() {
		return jobid;
	}

	public void setJobid(String jobid) {
		this.jobid = jobid;
	}

	public String getMapuniqueid() {
		return mapuniqueid;
	}

	public void setMapuniqueid(String mapuniqueid) {
		this.mapuniqueid = mapuniqueid;
	}
	
}
