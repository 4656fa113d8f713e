/*
 * Holds a phone number string and a selection flag that starts false. Equality and hash code both
 * use the number and the flag, so two objects with the same number stop being equal once one is
 * selected. A key whose flag changes while it sits in a hash map no longer matches its stored
 * hash.
 */
package com.belrora.leonardocezary.smsimporter.model;

public class PhoneNumber {
    private String number;
    private boolean selected;

    public PhoneNumber(String number) {
        this.number = number;
        this.selected = false;
    }

    public String getNumber() {
        return number;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhoneNumber that = (PhoneNumber) o;

        if (selected != that.selected) return false;
        return number != null ? number.equals(that.number) : that.number == null;
    }

    @Override
    public int hashCode() {
        int result = number != null ? number.hashCode() : 0;
        result = 31 * result + (selected ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PhoneNumber{" +
                "number='" + number + '\'' +
                ", isSelected=" + selected +
                '}';
    }
}
