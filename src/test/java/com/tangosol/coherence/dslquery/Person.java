package com.tangosol.coherence.dslquery;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A cache value for the query tests; getAge counts its calls so a test can tell whether a
 * query read the values or an index.
 */
public class Person implements Serializable {

    /**
     * The counter is static, so every Person and test shares it. Reset it before a count matters.
     */
    public static final AtomicInteger AGE_READS = new AtomicInteger();

    private String name;
    private int age;
    private String city;

    public Person(String name, Integer age, String city) {
        this.name = name;
        // Unboxing a null age throws NullPointerException.
        this.age = age;
        this.city = city;
    }

    public String getName() { return name; }
    /**
     * equals and toString read the field directly, so only calls through getAge are counted.
     */
    public int getAge() { AGE_READS.incrementAndGet(); return age; }
    public String getCity() { return city; }
    public void setAge(Integer age) { this.age = age; }
    public void setCity(String city) { this.city = city; }

    /** The person's city as an object, for paths of two steps. */
    public Address getAddress() { return new Address(city); }

    public boolean equals(Object o) {
        return o instanceof Person && ((Person) o).name.equals(name) && ((Person) o).age == age
                && Objects.equals(((Person) o).city, city);
    }

    /**
     * Hashing by name alone stays consistent with equals, because equal persons have equal names.
     */
    public int hashCode() { return name.hashCode(); }

    public String toString() { return name + "(" + age + ", " + city + ")"; }

    public static class Address implements Serializable {
        private final String city;
        public Address(String city) { this.city = city; }
        public String getCity() { return city; }
    }
}
