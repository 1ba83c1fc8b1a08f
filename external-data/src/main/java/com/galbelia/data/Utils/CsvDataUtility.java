/*
 * Builds column metadata for tabular records. getMetaDataForCsvType sets type labels on an
 * existing metadata list from the runtime class of the matching values. getMetaDataForCsv turns a
 * row of column names into new MetaData entries and keeps only the requested columns. It also
 * records which original positions survived and offsets each index by the columns of earlier
 * sources in the dataset.
 */
package com.galbelia.data.Utils;

import com.galbelia.data.dao.DataCommonUtility;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;

import java.io.Serializable;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CsvDataUtility implements Serializable {


    /**
     * @param objIn List<String> objIn
     * @param metadataIN List<MetaData> 
     * @return List<MetaData>  metadata
     */
    public List<MetaData> getMetaDataForCsvType(List<String>objIn,List<MetaData>metadataIN) {
        // The list passed in is updated in place and returned, so a caller holding metadataIN sees
        // the new types. Values are matched to entries purely by position: the n-th value sets the
        // n-th entry's type.
        List<MetaData> metadata = metadataIN;
		int index = 0;
		for (Object obj : objIn) {
			try {
				// The checks run in order and the first match wins. A value of no listed class
				// leaves the entry's type unchanged.
				if (obj instanceof Integer || obj instanceof Long) {
					metadata.get(index).setType("Integer");

				} else if (obj instanceof Boolean) {
					metadata.get(index).setType("Boolean");
				} else if (obj instanceof Float || obj instanceof Double) {
					metadata.get(index).setType("Float");
				} else if (obj instanceof Date) {
					metadata.get(index).setType("Date");
				
				} else if (obj instanceof String) {
					metadata.get(index).setType("String");
				} else if (obj instanceof Time) {
					metadata.get(index).setType("Time");
				} else if (obj instanceof java.sql.Date) {
					metadata.get(index).setType("Date Time");
				} else if (JSONObject.NULL.equals(obj)) {
					metadata.get(index).setType("Null");
				}
				
			} catch(Exception e) {
				metadata.get(index).setType("Null");
			}
			index++;

		}
		return metadata;
    }

    
    /**
     * @param objIn
     * @param source
     * @param dsdetails
     * @param metadataIN
     * @param colRequested
     * @param name
     * @param executedFrom
     * @param indexIncluded
     */
    public List<MetaData> getMetaDataForCsv(
            final List<String> objIn,
			final DatasetDetails.Source source,
			final DatasetDetails dsdetails,
			List<MetaData> metadataIN,
			List<String> colRequested,
			String name,
			String executedFrom,
			List<Integer> indexIncluded) {
				List<MetaData> metadata = new ArrayList<>();
		MetaData metaObj = null;
		int index = 0;
		int position = 0;
		// Columns of sources with a lower source index come first in the combined layout, so their
		// lengths are summed as an offset. For example, with sources at index 0 (3 columns) and
		// index 1 (2 columns), a source at index 2 gets 5. A source index of -1 uses no offset.
		int frontSize = source.getSourceIndex() != -1
				? dsdetails.getSources().stream().filter(z -> z.getSourceIndex() < source.getSourceIndex())
						.mapToInt(z -> z.getColLength()).sum()
				: 0;
		Map<String, MetaData> metData = metadataIN != null ? DataCommonUtility.getTransformedMetaData(metadataIN)
				: null;
		String key = null;
		for (Object obj : objIn) {
			// Which name a column is matched and aliased by depends on the caller. Pipeline runs
			// use the stored key and other runs use the stored alias. Either falls back to the raw
			// column name when no non-blank value is stored under that name.
			key = "pipeline".equalsIgnoreCase(executedFrom)
					? metData != null && metData.get(obj.toString()) != null
							&& StringUtils.isNotBlank(metData.get(obj.toString()).getKey())
									? metData.get(obj.toString()).getKey()
									: obj.toString()
					: metData != null && metData.get(obj.toString()) != null
							&& StringUtils.isNotBlank(metData.get(obj.toString()).getAlias())
									? metData.get(obj.toString()).getAlias()
									: obj.toString();
			// An empty request keeps every column. Example with no stored metadata: names [a, b,
			// c] and request [c] give one entry with key and alias c and index 0, while
			// indexIncluded receives 2.
			if (colRequested.size() == 0 || ((colRequested.size() > 0) && colRequested.contains(key))) {
				metaObj = new MetaData();
				metaObj.setKey(obj.toString());
				metaObj.setAlias(key);
				// indexIncluded gets positions in the input row, whereas index counts only kept
				// columns, so the two differ once any column is skipped.
				indexIncluded.add(position);
				metaObj.setIndex(index);
				metaObj.setTableName(name);
				metaObj.setUpdatedIndex(frontSize + index);
				// A stored ctype or dtype is carried over only when non-blank; otherwise the new
				// entry leaves it unset.
				if (metData != null && metData.get(obj.toString()) != null
						&& StringUtils.isNotBlank(metData.get(obj.toString()).getCtype())) {
					metaObj.setCtype(metData.get(obj.toString()).getCtype());
				}
				if (metData != null && metData.get(obj.toString()) != null
						&& StringUtils.isNotBlank(metData.get(obj.toString()).getDtype())) {
					metaObj.setDtype(metData.get(obj.toString()).getDtype());
				}
				metadata.add(metaObj);
				index++;
			}
			position++;
		}
		return metadata;
    }
}
