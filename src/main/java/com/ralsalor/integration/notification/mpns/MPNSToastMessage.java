/*
 * Holds a toast notification built through a nested builder that gathers up to four optional
 * strings on top of the base message fields. toMessage renders these as UTF-8 XML and passes each
 * value through escapeXml, so markup characters in user text cannot close an element early.
 * toString gives a short debug form of text1, text2 and param. The fields are final and are copied
 * from the builder once, so every setter call must come before build.
 */
package com.ralsalor.integration.notification.mpns;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public final class MPNSToastMessage extends MPNSMessage implements Serializable {

  private static final long serialVersionUID = -1924633478491615568L;
  
  //toast message parameters
	private static final String PARAM_TEXT1 = "text1";
	private static final String PARAM_TEXT2 = "text2";
	private static final String PARAM_PARAM = "param";
	
    private final String text1;
    private final String text2;
    private final String param;
    private final String alias;

    /**
     * Each setter returns the builder so calls can be chained; a field that is never set stays
     * null and is left out of both toString and the XML.
     */
    public static final class Builder extends MPNSMessage.Builder {
        private String text1;
        private String text2;
        private String param;
        private String alias;

        public Builder text1(final String value) {
            this.text1 = value;
            return this;
        }

        public Builder text2(final String value) {
            this.text2 = value;
            return this;
        }
        
        public Builder param(final String value) {
            this.param = value;
            return this;
        }

        public Builder alias(final String value) {
        alias = value;
        return this;
      }


        public MPNSToastMessage build() {
            return new MPNSToastMessage(this);
        }
    }

    /**
     * Private, so build is the only way to get an instance; super(builder) fills the base fields
     * first.
     */
    private MPNSToastMessage(final Builder builder) {
        super(builder);

        this.text1 = builder.text1;
        this.text2 = builder.text2;
        this.param = builder.param;
        this.alias = builder.alias;
    }

    public String text1() {
    	return text1;
    }

    public String text2() {
    	return text2;
    }
    
    public String param() {
    	return param;
    }

    public String alias() {
    	return alias;
    }

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder("ToastMessage(");
    	// For example, text1="Hi" and param="p" give "ToastMessage(text1=Hi,param=p)". The guard
    	// makes sure a trailing comma exists before it is deleted, and with all three null the
    	// result is "ToastMessage()".
    	if (text1 != null || text2 != null || param != null) {
    		if (text1 != null) {
    			sb.append(PARAM_TEXT1).append("=").append(text1).append(",");
    		}
    		if (text2 != null) {
    			sb.append(PARAM_TEXT2).append("=").append(text2).append(",");
    		}
    		if (param != null) {
    			sb.append(PARAM_PARAM).append("=").append(param).append(",");
    		}

    		//clearing the last , char
    		sb.delete(sb.length() - 1, sb.length());
    	}
    	
    	sb.append(")");
    	
		return sb.toString();
    }

	@Override
	public JSONObject toJson() {
		return null;
	}

	@Override
	public byte[] toMessage() {
		// When none of the three is set, this returns null rather than an empty toast, even if
		// alias is set.
		if (text1 == null && text2 == null && param == null){
			return null;
		}

		StringBuilder sb = new StringBuilder().
				append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").
				append("<wp:Notification xmlns:wp=\"WPNotification\">").
				append("<wp:Toast>");
		
		if (text1 != null){
			sb.append("<wp:Text1>" + escapeXml(text1) + "</wp:Text1>");
		}
		
		if (text2 != null){
			sb.append("<wp:Text2>" + escapeXml(text2) + "</wp:Text2>");
		}
		
		if (param != null){
			sb.append("<wp:Param>" + escapeXml(param) + "</wp:Param>");
		}
		
		// Unlike the elements above, alias is written without the wp prefix, inside the Toast
		// element.
		if (alias != null) {
			sb.append("<alias>" + escapeXml(alias) + "</alias>");
		}
		
		sb.append("</wp:Toast>");			
		sb.append(" </wp:Notification>");
		
        try {
            // Every JVM supports UTF-8, so the catch is not reached in practice; it only rewraps
            // the checked exception as an unchecked one.
            return sb.toString().getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
	}

	// Escapes XML special characters so values cannot break the notification markup
	static String escapeXml(String value) {
		// The value must be non-null; callers check before calling. For example, "a<b & 'c'"
		// becomes "a&lt;b &amp; &apos;c&apos;". The buffer grows past its initial length when
		// entities are added.
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Only the five XML-special ASCII characters are replaced; every other char, including
			// each half of a surrogate pair, is copied unchanged.
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

}
