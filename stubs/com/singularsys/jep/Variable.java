// Stands in for the Jep expression library's Variable: a named value bound into expressions.
package com.singularsys.jep;

/** A named value that expressions read when they are evaluated. */
public class Variable {

    private final String name;
    private Object value;

    /** A variable with a name and no value yet. */
    public Variable(String name) {
        this.name = name;
    }

    /** @return the name expressions use */
    public String getName() {
        return name;
    }

    /** @return the bound value, a Double or a String, or null */
    public Object getValue() {
        return value;
    }

    /** Binds a value; numbers are held as Double. */
    public void setValue(Object value) {
        // Unlike Jep's Variable, which refuses to change a constant, this stub always overwrites.
        this.value = value instanceof Number ? ((Number) value).doubleValue() : value;
    }
}
