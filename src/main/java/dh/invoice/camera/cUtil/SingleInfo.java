/*
 * Holds one recognised region, a bounding box plus its description text, and converts it to and
 * from a JSON object with the keys bounding_box and description.
 */
package dh.invoice.camera.cUtil;

import org.json.JSONException;
import org.json.JSONObject;

//bounding_box和description的封装类
public class SingleInfo {
	private  BoundingBox bounding_box;
	private  String description;
	/**
	 * Throws JSONException when either key is missing or when bounding_box is not an object.
	 */
	public static SingleInfo getInstanceFromJson(JSONObject jsonObject)throws JSONException{
		SingleInfo invoiceInfo=new SingleInfo();
		JSONObject boundStr=jsonObject.getJSONObject("bounding_box");
		String description=jsonObject.getString("description");
		invoiceInfo.bounding_box= BoundingBox.getInstanceFromJson(boundStr);
		invoiceInfo.description=description;
		return invoiceInfo;
	}
	
	/**
	 * bounding_box must be set first, by getInstanceFromJson or the setter, or this call fails
	 * with a NullPointerException.
	 */
	public JSONObject toJSONObject()throws JSONException{
		JSONObject jsonObject=new JSONObject();
		jsonObject.put("bounding_box", bounding_box.toJSONObject());
		jsonObject.put("description", description);
		return jsonObject;
	}
	
	public BoundingBox getBounding_box() {
		return bounding_box;
	}
	public void setBounding_box(BoundingBox bounding_box) {
		this.bounding_box = bounding_box;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
