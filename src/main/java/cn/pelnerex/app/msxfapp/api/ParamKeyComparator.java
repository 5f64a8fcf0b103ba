/*
 * Orders keys by String.compareTo, giving the signing step a fixed parameter order.
 */
package cn.pelnerex.app.msxfapp.api;

import java.util.Comparator;

class ParamKeyComparator implements Comparator<String> {

    @Override
    public int compare(String lhs, String rhs) {
        return lhs.compareTo(rhs);
    }

}
