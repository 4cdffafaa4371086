/*
 * Carries a user's account, connection and profile data as a mutable bean: ids, session,
 * connection levels, reported and detected addresses, port, password, a collection of ProxyTo
 * entries and contact details. The birthdate is kept internally as epoch milliseconds and
 * converted to and from Date at the accessors. Instances are ordered by user id through compareTo.
 * isEqual compares them deeply, walking the proxy list pairwise with ProxyTo.isEqual. toString
 * prints only the id.
 */
package qnext.client.redirect.messages;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Implements the raw Comparable type, so compareTo takes Object and checks the argument's type
 * itself.
 */
public class UserTo implements Comparable {


    private static final boolean skipProxyCheck = false;

    private Integer userId;
    private String userName;
    private Integer sessionId;
    private String connectLevelIn;
    private String connectLevelOut;
    private String reportedIp;
    private String detectedIp;
    private Integer port;

    private String password;
    /**
     * Kept by reference as passed in; isEqual depends on its iteration order.
     */
    private Collection<ProxyTo> proxyList;

    private String firstName;
    private String lastName;
    private String middleName;
    private String email;
    private String country;
    private String city;
    private String province;
    private String address;
    private String postalCode;
    private String homePhone;
    private String cellPhone;
    private String businessPhone;
    private String faxNumber;
    /**
     * Boolean wrappers here and below may be null, which isEqual treats as a value of its own:
     * null only equals null.
     */
    private Boolean isEmailShared;

    private Boolean isMale;
    /**
     * Epoch milliseconds rather than a Date, so the object holds no mutable Date. 0 is both the
     * default and what setBirthdate stores for null, and it reads back as the epoch.
     */
    private long birthdate;

    private Integer proxyType;
    private Boolean subscribedToEmail;
    private String clientType;

    /**
     * Leaves every reference field null and birthdate at 0, for filling through setters.
     */
    public UserTo() {
        super();
    }

    /**
     * Copies every argument as given. The birthdate must not be null: its time is read
     * immediately, so a null throws NullPointerException, unlike setBirthdate, which maps null to
     * 0.
     */
    public UserTo(Integer userId, String userName, Integer sessionId, String connectLevelIn,
                  String connectLevelOut, String reportedIp, String detectedIp, Integer port,
                  String password, Collection<ProxyTo> proxyList,
                  String firstName, String lastName, String middleName, String email,
                  String country, String city, String province, String address, String postalCode,
                  String homePhone, String cellPhone, String businessPhone, String faxNumber, Boolean isEmailShared,
                  Boolean isMale, Date birthdate,
                  Integer proxyType, Boolean subscribedToEmail
    ) {
        this.userId = userId;
        this.userName = userName;
        this.sessionId = sessionId;
        this.connectLevelIn = connectLevelIn;
        this.connectLevelOut = connectLevelOut;
        this.reportedIp = reportedIp;
        this.detectedIp = detectedIp;
        this.port = port;

        this.password = password;
        this.proxyList = proxyList;

        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.email = email;
        this.country = country;
        this.city = city;
        this.province = province;
        this.address = address;
        this.postalCode = postalCode;
        this.homePhone = homePhone;
        this.cellPhone = cellPhone;
        this.businessPhone = businessPhone;
        this.faxNumber = faxNumber;
        this.isEmailShared = isEmailShared;

        this.isMale = isMale;

        this.birthdate = birthdate.getTime();

        this.proxyType = proxyType;
        this.subscribedToEmail = subscribedToEmail;
        this.clientType = clientType;
    }

    /**
     * Minimal form setting only the two ids; every other reference field stays null and birthdate
     * stays 0.
     */
    public UserTo(Integer userId, Integer sessionId) {

        this.userId = userId;
        this.sessionId = sessionId;
    }


    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer id) {
        this.userId = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getSessionId() {
        return sessionId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public String getConnectLevelIn() {
        return connectLevelIn;
    }

    public void setConnectLevelIn(String connectLevelIn) {
        this.connectLevelIn = connectLevelIn;
    }

    public String getConnectLevelOut() {
        return connectLevelOut;
    }

    public void setConnectLevelOut(String connectLevelOut) {
        this.connectLevelOut = connectLevelOut;
    }

    public String getReportedIp() {
        return reportedIp;
    }

    public void setReportedIp(String reportedIp) {
        this.reportedIp = reportedIp;
    }

    public String getDetectedIp() {
        return detectedIp;
    }

    public void setDetectedIp(String detectedIp) {
        this.detectedIp = detectedIp;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * Returns the stored collection itself, so a caller that changes it changes this object.
     */
    public Collection<ProxyTo> getProxyList() {
        return proxyList;
    }

    public void setProxyList(Collection<ProxyTo> proxyList) {
        this.proxyList = proxyList;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getBusinessPhone() {
        return businessPhone;
    }

    public void setBusinessPhone(String businessPhone) {
        this.businessPhone = businessPhone;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    public Boolean getIsEmailShared() {
        return isEmailShared;
    }

    public void setIsEmailShared(Boolean emailShared) {
        isEmailShared = emailShared;
    }

    public Boolean getIsMale() {
        return isMale;
    }

    public void setIsMale(Boolean male) {
        isMale = male;
    }

    /**
     * Builds a new Date on each call, so callers can alter the result without touching the stored
     * value. It never returns null: a cleared birthdate comes back as new Date(0).
     */
    public Date getBirthdate() {
        return new Date(birthdate);
    }

    /**
     * Only the millisecond value is kept, so later changes to the passed Date are not seen here.
     */
    public void setBirthdate(Date birthdate) {
        if (null != birthdate) {
            this.birthdate = birthdate.getTime();
        }
        else {
            this.birthdate=0;
        }
    }

    public Integer getProxyType() {
        return proxyType;
    }

    public void setProxyType(Integer proxyType) {
        this.proxyType = proxyType;
    }

    public Boolean isSubscribedToEmail() {
        return subscribedToEmail;
    }

    public void setIsSubscribedToEmail(Boolean subscribedToEmail) {
        this.subscribedToEmail = subscribedToEmail;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }


// we assume the user id is sufficient for comparison
    public int compareTo(Object o) {
        // Checks run in order (null argument, wrong type, then a missing id on the other object),
        // each with its own exception. The result is the difference of the two ids: ids 7 and 3
        // give 4, so this object sorts after the other. Other fields are ignored, so two users
        // with the same id compare as 0 even when isEqual says they differ.
        if (o == null) {
            throw new NullPointerException("UserTo to compare");
        } else if (!(o instanceof UserTo)) {
            throw new ClassCastException("a UserTo object expected. Not: " + o.getClass());
        }
        final UserTo otherUserTo = (UserTo) o;
        if (otherUserTo.getUserId() == null) {
            throw new NullPointerException("user ID to compare");
        }

        return this.getUserId() - otherUserTo.getUserId();
    }


    /**
     * Prints only the id, e.g. UserTo{17}, so the password and personal fields are not included in
     * this output.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("UserTo");
        sb.append("{").append(userId);

        sb.append('}');
        return sb.toString();
    }

    /**
     * Compares every field except clientType, in declaration order, and returns false at the first
     * difference. Two nulls count as equal, and the runtime classes must match exactly. As a plain
     * method it does not override equals, so hash-based collections ignore it.
     */
    public boolean isEqual(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final UserTo userTo = (UserTo) o;

        if (userId != null ? !userId.equals(userTo.userId) : userTo.userId != null) {
            return false;
        }
        if (userName != null ? !userName.equals(userTo.userName) : userTo.userName != null) {
            return false;
        }
        if (sessionId != null ? !sessionId.equals(userTo.sessionId) : userTo.sessionId != null) {
            return false;
        }
        if (connectLevelIn != null ? !connectLevelIn.equals(userTo.connectLevelIn) : userTo.connectLevelIn != null) {
            return false;
        }
        if (connectLevelOut != null ? !connectLevelOut.equals(userTo.connectLevelOut) : userTo.connectLevelOut != null) {
            return false;
        }
        if (reportedIp != null ? !reportedIp.equals(userTo.reportedIp) : userTo.reportedIp != null) {
            return false;
        }
        if (detectedIp != null ? !detectedIp.equals(userTo.detectedIp) : userTo.detectedIp != null) {
            return false;
        }
        if (port != null ? !port.equals(userTo.port) : userTo.port != null) {
            return false;
        }
        if (password != null ? !password.equals(userTo.password) : userTo.password != null) {
            return false;
        }
        // Proxy lists must be either both null or both non-null with the same length and pairwise
        // isEqual entries in iteration order. For [a, b] against [a, b, c], the loop ends after b,
        // right still has c, and the result is false. For an unordered collection the answer can
        // depend on its iteration order.
        if (proxyList != null) {
            if (userTo.proxyList == null) {
                return false;
            }
            // These are raw iterators, so each element is cast to ProxyTo; an element of another
            // type would throw ClassCastException.
            final Iterator left = this.proxyList.iterator();
            final Iterator right = userTo.proxyList.iterator();

            while (left.hasNext()) {
                // The right side is checked for exhaustion before next(), so a shorter right list
                // returns false instead of throwing NoSuchElementException.
                if (!right.hasNext() || !((ProxyTo) left.next()).isEqual((ProxyTo) right.next())) {
                    return false;
                }
            }
            if (right.hasNext()) {
                return false;
            }
        } else if (userTo.proxyList != null) {
            return false;
        }
        if (firstName != null ? !firstName.equals(userTo.firstName) : userTo.firstName != null) {
            return false;
        }
        if (lastName != null ? !lastName.equals(userTo.lastName) : userTo.lastName != null) {
            return false;
        }
        if (middleName != null ? !middleName.equals(userTo.middleName) : userTo.middleName != null) {
            return false;
        }
        if (email != null ? !email.equals(userTo.email) : userTo.email != null) {
            return false;
        }
        if (country != null ? !country.equals(userTo.country) : userTo.country != null) {
            return false;
        }
        if (city != null ? !city.equals(userTo.city) : userTo.city != null) {
            return false;
        }
        if (province != null ? !province.equals(userTo.province) : userTo.province != null) {
            return false;
        }
        if (address != null ? !address.equals(userTo.address) : userTo.address != null) {
            return false;
        }
        if (postalCode != null ? !postalCode.equals(userTo.postalCode) : userTo.postalCode != null) {
            return false;
        }
        if (homePhone != null ? !homePhone.equals(userTo.homePhone) : userTo.homePhone != null) {
            return false;
        }
        if (cellPhone != null ? !cellPhone.equals(userTo.cellPhone) : userTo.cellPhone != null) {
            return false;
        }
        if (businessPhone != null ? !businessPhone.equals(userTo.businessPhone) : userTo.businessPhone != null) {
            return false;
        }
        if (faxNumber != null ? !faxNumber.equals(userTo.faxNumber) : userTo.faxNumber != null) {
            return false;
        }
        if (isEmailShared != null ? !isEmailShared.equals(userTo.isEmailShared) : userTo.isEmailShared != null) {
            return false;
        }
        if (isMale != null ? !isMale.equals(userTo.isMale) : userTo.isMale != null) {
            return false;
        }
        // Compared as raw milliseconds, so two birthdates one millisecond apart differ.
        if (birthdate != userTo.birthdate) {
            return false;
        }
        if (proxyType != null ? !proxyType.equals(userTo.proxyType) : userTo.proxyType != null) {
            return false;
        }
        if (subscribedToEmail != null ? !subscribedToEmail.equals(userTo.subscribedToEmail) : userTo.subscribedToEmail !=
                null) {
            return false;
        }

        return true;
    }
}
