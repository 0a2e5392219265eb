/*
 * Holds a field name with annotations keyed by their annotation type, as an immutable value.
 * Instances come from withName, which gives no annotations, or from a Builder that gathers
 * annotations with addProperty and copies them into an unmodifiable map in build. equals and
 * hashCode compare both the name and the whole annotation map, so two descriptors with the same
 * name but different annotations are not equal.
 */
package app.descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor
{
    private final String name;
    /**
     * Maps each annotation's Class to the annotation instance; getProperty returns null for a type
     * that was never added.
     */
    private final Map properties;

    private FieldDescriptor(String name, Map properties)
    {
        this.name = name;
        this.properties = properties;
    }

    
    public static Builder newBuilder(String name)
    {
        return new Builder(name);
    }

    
    public static FieldDescriptor withName(String name)
    {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    
    public String getName()
    {
        return name;
    }

    
    public Annotation getProperty(Class annotationType)
    {
        return (Annotation) properties.get(annotationType);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof FieldDescriptor))
        {
            return false;
        }

        FieldDescriptor fieldDescriptor = (FieldDescriptor) o;

        return this.name.equals(fieldDescriptor.name)
                && properties.equals(fieldDescriptor.properties);
    }

    @Override
    public int hashCode()
    {
        // A null name, which newBuilder and withName accept unchecked, makes hashCode and equals
        // throw NullPointerException.
        int result = name.hashCode();
        result = 31 * result + properties.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "FieldDescriptor{"
                + "name="
                + name
                + ", properties="
                + properties.values()
                + '}';
    }

    public static final class Builder
    {
        private final String name;

        /**
         * Stays null until the first addProperty, so building with no additions uses the empty map
         * instead of allocating one.
         */
        private Map properties = null;

        Builder(String name)
        {
            this.name = name;
        }

        public FieldDescriptor build()
        {
            // The copy means later addProperty calls on the same Builder do not change a
            // descriptor already built.
            return new FieldDescriptor(name,
                    properties == null
                            ? Collections.emptyMap()
                            : Collections.unmodifiableMap(new HashMap(properties)));
        }

        
        public Builder addProperty(Annotation property)
        {
            if (properties == null)
            {
                properties = new HashMap();
            }
            // Keyed by annotationType, so a second annotation of the same type replaces the first.
            properties.put(property.annotationType(), property);
            return this;
        }
    }
}
