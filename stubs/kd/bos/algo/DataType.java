// Stand-in for the Kingdee Cosmic platform: the type of a DataSet field.
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType("String");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
