package com.galbelia.data.dao;

import java.io.Serializable;

/**
 * Serializable description of one column: its key and alias, the table (source) it comes from,
 * its position within the source (index) and within all sources (updatedIndex), its type, an
 * optional custom format (ctype), display type (dtype) and aggregate operator.
 */
public class MetaData implements Serializable {

	/**
	 * Used as the map key by the getTransformedMetaData helpers, on its own or after the operator.
	 */
	private String key;

	private String alias;

	private String tableName;

	/**
	 * Both indexes default to 0 when unset.
	 */
	private int index;

	private int updatedIndex;

	private String type;

	private String ctype;

	private String dtype;

	/**
	 * When non-null, the helpers key this entry as operator_key, for example "sum_price".
	 */
	private String operator;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getUpdatedIndex() {
		return updatedIndex;
	}

	public void setUpdatedIndex(int updatedIndex) {
		this.updatedIndex = updatedIndex;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCtype() {
		return ctype;
	}

	public void setCtype(String ctype) {
		this.ctype = ctype;
	}

	public String getDtype() {
		return dtype;
	}

	public void setDtype(String dtype) {
		this.dtype = dtype;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

}
