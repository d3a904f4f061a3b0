/*
 * Holds one section entry from categories.json: its name, thumbnail URL and child categories,
 * built in file order from "children", each loading its cached gif list as it is constructed.
 */
package com.norromex.show.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SectionInfo {
    ArrayList<OnlineCategoryInfo> children = new ArrayList<OnlineCategoryInfo>();
    String sectionName = null;
    String thumbURL = null;
    
    /**
     * If "children" is missing or not a list, the section has no children. A child that is not a
     * map throws ClassCastException, which reaches whoever builds the section.
     */
    public SectionInfo(Map<String, ?> dic) {
		if(dic.containsKey("name"))
			sectionName = (String)dic.get("name");
		if(dic.containsKey("thumb"))
			thumbURL = (String)dic.get("thumb");
		if(dic.containsKey("children") && dic.get("children") instanceof List) {
			List<?> dicList = (List<?>)dic.get("children");
			for(int i=0; i<dicList.size(); ++i) {
				Map<String, ?> cateDic = (Map<String, ?>)dicList.get(i);
				OnlineCategoryInfo cate = new OnlineCategoryInfo(cateDic);
				children.add(cate);
			}
		}
    }
    
    public String getSectionName() {
    	return sectionName;
    }
    
    public String getThumbURL() {
    	return thumbURL;
    }
    
    public ArrayList<OnlineCategoryInfo> getChildren() {
    	return children;
    }
}
