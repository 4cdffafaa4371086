/*
 * Runs an account search on the redirect server. The constructor converts each
 * AccountSearchRequest into a SearchItemTo, JSON-encodes the collection and sends it as the
 * searchitems parameter. onParsed turns the returned users list into DataRecord rows, normalising
 * missing fields to empty strings and remapping gender and birthdate into the client's string
 * formats.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.json.JsonEncoder;
import qnext.client.redirect.messages.SearchItemTo;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.AccountSearchRequest;
import qnext.protocol.DataRecord;
import qnext.protocol.ErrorCodes;

public class SearchUsers extends JsonRequest implements RedirectTask
{
    
    public SearchUsers(Redirect d, RedirectSession s,URL redirectUrl,AccountSearchRequest[] searchCriteria)
    {
        super(d, s,  redirectUrl, "/json/red_search_users");
        
        // With a null criteria array, no searchitems parameter is sent at all.
        if (searchCriteria != null)
        {
            Collection items = buildSearchItems(searchCriteria);

            JsonEncoder enc = new JsonEncoder("qnext");
            String encodedStr = enc.encode(items);
            log.info("encoding search request into codec: "+encodedStr);
            putParam("searchitems", encodedStr, false);
        }
    }
    
    /**
     * Builds one item per criterion in input order, so the result has the same length as the
     * array. A criterion with a null value or an unmapped field id, such as 8 or 13, still
     * contributes an item carrying only its operator and match mode.
     */
    Collection buildSearchItems(AccountSearchRequest[] searchCriteria)
    {
        ArrayList al = new ArrayList();
        for (int i=0;i<searchCriteria.length;i++)
        {
            AccountSearchRequest ri = searchCriteria[i];
            SearchItemTo ito = new SearchItemTo();
            // Operator code 2 means OR; every other code, including unknown ones, falls back to
            // AND.
            if (ri.getOperator() == 2)
                ito.setOperator("OR");
            else
                ito.setOperator("AND");
            
            // Match mode 1 sets exactMatch true; any other mode sets it false.
            if (ri.getMatchMode() == 1)
                ito.setExactMatch(true);
            else
                ito.setExactMatch(false);
            
            if (searchCriteria[i].getValue() != null)
            {
                // map the numeric field id onto the server's field name
                switch (searchCriteria[i].getFieldId())
                {
                    case 1 :
                    ito.setFieldName("UID");
                    ito.setFieldValue(searchCriteria[i].getValue());
                    break;
                    case 2 :
                    ito.setFieldName("USER_NAME");
                    ito.setFieldValue(searchCriteria[i].getValue());
                    break;
                    case 3 :
                    ito.setFieldName("FIRST_NAME");
                    ito.setFieldValue(searchCriteria[i].getValue());
                    break;
                    case 4 :
                    ito.setFieldName("LAST_NAME");
                    ito.setFieldValue(searchCriteria[i].getValue());
                    break;
                    case 5 :
                    ito.setFieldName("MIDDLE_NAME");
                    ito.setFieldValue(searchCriteria[i].getValue());
                    break;
                    case 6 :
                    ito.setFieldName("EMAIL");
                    ito.setFieldValue(searchCriteria[i].getValue());
                    break;
                    case 7 :
                    ito.setFieldName("MALE");
                    // MALE is sent as a boolean string. Only the value 1 gives true, so 0, 2 or an
                    // empty string all give false.
                    if (searchCriteria[i].getValue().length()>0 && searchCriteria[i].getValue().equalsIgnoreCase("1"))
                        ito.setFieldValue("true");
                    else
                        ito.setFieldValue("false");
                    break;
                    case 9 :
                    ito.setFieldName("COUNTRY");
                    ito.setFieldValue(searchCriteria[i].getValue());
                    break;
                    case 10 :
                    ito.setFieldName("CITY");
                    ito.setFieldValue(searchCriteria[i].getValue());
                    break;
                    case 11 :
                    ito.setFieldName("PROVINCE");
                    ito.setFieldValue(searchCriteria[i].getValue());
                    break;
                    case 12 :
                    ito.setFieldName("ADDRESS");
                    ito.setFieldValue(searchCriteria[i].getValue());
                    break;
                    case 14 :
                    ito.setFieldName("HOME_PHONE");
                    ito.setFieldValue(searchCriteria[i].getValue());
                    break;
                    case 15 :
                    ito.setFieldName("BUSINESS_PHONE");
                    ito.setFieldValue(searchCriteria[i].getValue());
                    break;
                    case 16 :
                    ito.setFieldName("CELL_PHONE");
                    ito.setFieldValue(searchCriteria[i].getValue());
                    break;
                    case 17 :
                    ito.setFieldName("FAX_NUMBER");
                    ito.setFieldValue(searchCriteria[i].getValue());
                    break;
                }
            }
            al.add(ito);
        }
        return al;
    }
    
    
    /**
     * Turns a missing string field from the reply into an empty string, so DataRecord never
     * receives null for it.
     */
    String nullToEmpty(String s)
    {
        if (s == null)
            return "";
        
        return s;
    }

    /**
     * Renders a possibly null Integer as its decimal text, or empty when null.
     */
    String integerToString(Integer i)
    {
        if (i == null)
            return "";
        
        return String.valueOf(i);
    }
    
    /**
     * Renders a possibly null Long as its decimal text, or empty when null. It is used for each
     * result's userId.
     */
    String longToString(Long l)
    {
        if (l == null)
            return "";
        
        return String.valueOf(l);
    }
    
    /**
     * Turns a Boolean into the flags 1 for true and 0 for false, or empty when null.
     */
    String booleanToFlag(Boolean b)
    {
        if (b == null)
            return "";
        
        if (b.booleanValue())
            return "1";
        
        return "0";
    }
    
    /**
     * Formats as four-digit year, two-digit month and two-digit day separated by dots. It uses a
     * Calendar in the default time zone, so the day shown depends on where the client runs. null
     * gives an empty string.
     */
    String dateToString(Date d)
    {
        if (d == null)
            return "";
        
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return String.format("%1$tY.%1$tm.%1$td", c);
    }
    
    
    @Override
    protected ServerResponse onParsed(Map data) throws Exception {

        // A missing users key gives a zero-length array rather than null, so the response data is
        // always an array.
        List<Map> al = (List<Map>) data.get("users");
        DataRecord[] recs = new DataRecord[al == null ? 0 : al.size()];
        if (al != null && al.size()>0)
        {
            int n=0;
            Iterator<Map> it = al.iterator();
            while (it.hasNext())
            {
                Map m = it.next();
                // userId is read as a Long; a value of another type would throw ClassCastException
                // and fail the whole parse.
                String uid = longToString((Long) m.get("userId"));
                String userName = nullToEmpty((String)m.get("userName"));
                String firstName = nullToEmpty((String)m.get("firstName"));
                String lastName = nullToEmpty((String)m.get("lastName"));
                String middleName = nullToEmpty((String)m.get("middleName"));
                String email = nullToEmpty((String)m.get("email"));
                String gender = booleanToFlag((Boolean)m.get("isMale"));
                // Gender uses 1 for male and 2 for female. true becomes 1, false becomes 0 and is
                // rewritten to 2 here, and a missing isMale stays empty.
                if (gender.equalsIgnoreCase("0")) gender = "2";
                String country =nullToEmpty( (String)m.get("country"));
                String city = nullToEmpty((String)m.get("city"));
                String province = nullToEmpty((String)m.get("province"));
                String address = nullToEmpty((String)m.get("address"));
                String postalCode = nullToEmpty((String)m.get("postalCode"));
                String homePhone = nullToEmpty((String)m.get("homePhone"));
                String busPhone = nullToEmpty((String)m.get("businessPhone"));
                String faxPhone = nullToEmpty((String)m.get("faxNumber"));
                String cellPhone = nullToEmpty((String)m.get("cellPhone"));
                String emailShared = booleanToFlag((Boolean)m.get("isEmailShared"));
                // birthdate is taken as milliseconds since the epoch and formatted only when
                // present.
                Long lbirthdate = (Long)m.get("birthdate");
                String sbirthdate = "";
                if (lbirthdate != null)
                    sbirthdate = dateToString(new Date(lbirthdate));
                
                // The argument order is fixed: cellPhone is passed before faxPhone, the reverse of
                // the order they are read above.
                DataRecord dr = new DataRecord(uid, userName, firstName, lastName, middleName
                        , email, gender, sbirthdate, country, city
                        , province, address, postalCode, homePhone, busPhone
                        , cellPhone, faxPhone, emailShared);
                // n counts up with the iterator, so it fills exactly recs.length slots.
                recs[n++] = dr;
            }
        }
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
        sr.setServerData(recs);
        
        return sr;
    }

}
