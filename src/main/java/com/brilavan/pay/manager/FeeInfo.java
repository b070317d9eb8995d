/*
 * Loads a fee table from an XML file, reading it first from app-private storage and then from
 * assets, and keeps both the raw text and the parsed items. parseFeeInfo walks the document with a
 * pull parser. Each "feeinfo" element becomes one FeeItem built from the text of its ID, price,
 * code and desc children. Other start tags, except "data", store the text that follows them in a
 * map under the tag name. Lookups scan the item list in order and duplicates are kept, so
 * getFeeItem and findFeeItem return the first match and getFeeItemList returns all matches, or
 * null when there are none.
 */
package com.brilavan.pay.manager;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class FeeInfo {
	public static class FeeItem {
		int id;
		String code = "";
		String desc = "";
		int price;
		
		public FeeItem() {
			
		}
		
		public String getCode() {
			return code;
		}

        public String getDesc() {
            return desc;
        }

		public int getId() {
			return id;
		}
		
		public int getPrice() {
			return price;
		}
		
		public void setCode(String code) {
			this.code = code;
		}
		
		public void setDesc(String desc) {
			this.desc = desc;
		}

        /**
         * The value is dropped, but parseFeeInfo still calls Float.parseFloat first, so a
         * malformed giftCoinPercent still throws and ends parsing.
         */
        public void setGiftCoinPercent(float percent) {
        }

		public void setId(int id) {
			this.id = id;
		}
		
		public void setPrice(int price) {
			this.price = price;
		}
	}

	HashMap<String, String> parsedValues = new HashMap<String, String>();
	List<FeeItem> feeItems = new ArrayList<FeeItem>();
	String rawXml = null;
	
	/**
	 * Assets are tried only when openFileInput throws an IOException, for example when no private
	 * file has that name. Returns null when both fail, and decodes the bytes with the platform
	 * default charset.
	 */
	private String readFeeFile(Context context, String filename) {
        try {
            FileInputStream ips = context.openFileInput(filename);
            int size = ips.available();
            byte[] buffer = new byte[size];
            ips.read(buffer);
            ips.close();
            String result = new String(buffer);
            return result;
        } catch (IOException e) {
            try {
                InputStream ips = context.getAssets().open(filename);
                int size = ips.available();
                byte[] buffer = new byte[size];
                ips.read(buffer);
                ips.close();
                String result = new String(buffer);
                return result;
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return null;
        }
    }

    public String getRawXml() {
		return rawXml;
	}

    public FeeItem getFeeItem(int id) {
        for (FeeItem item: feeItems) {
            if (item != null) {
                if (item.getId() == id) {
                    return item;
                }
            }
        }

        return null;
    }

    public FeeItem findFeeItem(int id, int price)
    {
        for (FeeItem item: feeItems) {
            if (item != null) {
                if (item.getId() == id && item.getPrice() == price) {
                    return  item;
                }
            }
        }

        return null;
    }
	
	public List<FeeItem> getFeeItems() {
		return feeItems;
	}
	
	/**
	 * Returns null instead of an empty list when no item has the id; matches keep their file
	 * order. For example, two items with ID 3 and prices 600 and 1200 are both returned.
	 */
	public List<FeeItem> getFeeItemList(int id) {
		List<FeeItem> list = null;
		for (FeeItem item: feeItems) {
			if (item != null) {
				if (item.getId() == id) {
					if (list == null) {
						list = new ArrayList<FeeItem>();
					}
					
					list.add(item);
				}
			}
		}
		
		return list;
	}
	
	public int getFeeItemCount() {
		return feeItems.size();
	}
	
	/**
	 * Items are appended without clearing, so parsing twice on one instance duplicates them; an
	 * unreadable file leaves all fields unchanged.
	 */
	public void parseFeeInfo(Context context, String filename) {
		try {
	        FeeItem feeItem = null;
	        XmlPullParser parser = Xml.newPullParser();
	        String xmlString = readFeeFile(context, filename);
	        if (xmlString == null) {
	        	return;
	        }
	        
	        rawXml = xmlString;

	        parser.setInput(new StringReader(xmlString));

	        int eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	            if (eventType == XmlPullParser.START_TAG) {
	                String parentTagName = parser.getName();
	                // The next event is read at once so the branches below can test for text; the
	                // continue at the end of this branch then examines that event without reading
	                // another.
	                eventType = parser.next();
	                if (!"data".equals(parentTagName)) {
	                	if ("feeinfo".equals(parentTagName)) {
	                		// Each item is created only when a child first has text, so a feeinfo
	                		// with no text children adds nothing. A child with unknown tag text
	                		// still creates an item, with id and price 0 and empty code and desc.
	                		feeItem = null;
	                		while (eventType != XmlPullParser.END_DOCUMENT) {
	                			if (eventType == XmlPullParser.START_TAG){
	                	            String tagName = parser.getName();
	                	            eventType = parser.next();
	                	            if (eventType == XmlPullParser.TEXT) {
	                	                String value = parser.getText();
	                	                if (value != null) {
	                	                	value = value.trim();
	                	                    
	                	                    if (feeItem == null) {
	                	                    	feeItem = new FeeItem();
	                	                    }

	                	                    if ("ID".equals(tagName)) {
	                	                    	// For example, <ID>3</ID> followed by
	                	                    	// <price>600</price> gives an item with id 3 and
	                	                    	// price 600; text that is not a number throws
	                	                    	// NumberFormatException.
	                	                    	feeItem.setId(Integer.parseInt(value));
	                	                    }
	                	                    else if ("price".equals(tagName)) {
	                	                    	feeItem.setPrice(Integer.parseInt(value));
	                	                    }
	                	                    else if ("code".equals(tagName)) {
	                	                    	feeItem.setCode(value);
	                	                    }
	                	                    else if ("desc".equals(tagName)) {
	                	                    	feeItem.setDesc(value);
	                	                    }
	                                        else if ("giftCoinPercent".equals(tagName)) {
                                                feeItem.setGiftCoinPercent(Float.parseFloat(value));
                                            }
	                	                }
	                	            }
	                			}
	                			else if (eventType == XmlPullParser.END_TAG) {
	                	            String tagName = parser.getName();
	                	            // Only the closing feeinfo tag commits the item and leaves the
	                	            // inner loop; fields that were never present keep their
	                	            // defaults.
	                	            if ("feeinfo".equals(tagName)) {
	                	            	if (feeItem != null) {
	                	            		feeItems.add(feeItem);
	                	            	}
	                	            	break;
	                	            }
	                			}
	                			
	                			eventType = parser.next();
	                		}
	                	}
	                	else if (eventType == XmlPullParser.TEXT) {
	                		// Text is stored trimmed, and a repeated tag name overwrites the
	                		// earlier value; a container followed by whitespace maps to an empty
	                		// string.
	                		String value = parser.getText();
	                		if (value != null) {
	                			value = value.trim();
	                			parsedValues.put(parentTagName, value);
	                		}
	                	}
	                }
	                // the event read after the start tag is examined again without advancing
	                continue;
	            }
	            
	            eventType = parser.next();
	        }
	    } catch (Exception e) {
	    	// Any exception ends parsing, and items committed before it are kept. The caller is
	    	// not told.
	    	Log.e("orion", e.toString());
	    }
	}
}
