/*
 * Plain holder for the contact details a user enters when registering, plus a mutable newsletter
 * flag. It is filled through a package-private constructor and read through getters.
 */
package com.zalvevio.framework.license.model;

public class BareLicensee {
    /**
     * Fields are package-private so that Licensee and other classes in this package can read them
     * directly, as Licensee.toJson does.
     */
    final String firstName;
    final String lastName;
    final String emailAddress;
    final String country;
    final String phoneNumber;
    final String state;

    final String organization;
    final String title;

    protected boolean newsletterSubscription;

    /**
     * Parameter order puts state before phoneNumber, unlike the field order. Every argument except
     * the last is a String, so swapping two of them still compiles silently.
     */
    BareLicensee(String firstName, String lastName, String emailAddress, String country, String state, String phoneNumber, String organization, String title, boolean newsletterSubscription) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.country = country;
        this.state = state;
        this.phoneNumber = phoneNumber;
        this.organization = organization;
        this.title = title;
        this.newsletterSubscription = newsletterSubscription;
    }

    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getEmailAddress() { return emailAddress; }
    public String getCountry() {return country;}
    public String getState() { return state; }
    public String getOrganization() { return organization; }
    public String getPhoneNumber() { return phoneNumber; }
    public String getTitle() { return title; }
    public boolean subscribesToNewsletter() { return newsletterSubscription; }

    @Override
    public String toString() {
        // Uses string concatenation, so a null part prints as "null"; for example "Ann Lee,
        // Analyst, null" when organization is null.
        return firstName + " " + lastName + ", " + title + ", " + organization;
    }
}
