/*
 * Describes a workflow source built from a URL bean; its kind is always IMPORTED, and it carries
 * an extra label. The name comes from the bean's name and toString from the bean's own string
 * form, so the label plays no part in either. The label does count in equals and hashCode, so two
 * sources with the same bean but different labels are unequal.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;

public class UrlSource implements WorkflowSource {

    public UrlSource(ClcUrlBean urlBean, String label) {
        this.urlBean = urlBean;
        this.label = label;
    }

    @Override
    public SourceType getSource() {
        return SourceType.IMPORTED;
    }
    
    @Override
    public String getName() {
        return urlBean.getName();
    }
    
    public ClcUrlBean getUrlBean() {
        return urlBean;
    }
    
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return urlBean.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field counts as 0; a bean hash of 2 and a label hash of 3 give (31 + 2) * 31 + 3
        // = 1026.
        result = prime * result + ((urlBean == null) ? 0 : urlBean.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
			return true;
		}
        if (obj == null) {
			return false;
		}
        if (getClass() != obj.getClass()) {
			return false;
		}
        UrlSource other = (UrlSource) obj;
        if (urlBean == null) {
            if (other.urlBean != null) {
				return false;
			}
        } else if (!urlBean.equals(other.urlBean)) {
			return false;
		}
        if (label == null) {
            if (other.label != null) {
				return false;
			}
        } else if (!label.equals(other.label)) {
			return false;
		}
        return true;
    }
    
    private final ClcUrlBean urlBean;
    private final String label;
}
