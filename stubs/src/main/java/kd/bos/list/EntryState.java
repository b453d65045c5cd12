// Stand-in of the host platform: the state of a list's grid; its sort is the one the person chose, null until then.
package kd.bos.list;

public class EntryState {

    private String sortInfo;

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }
}
