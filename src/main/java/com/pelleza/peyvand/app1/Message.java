/*
 * Holds one message as four strings, filled from a JSON object or from explicit values, with plain
 * accessors; isWork derives a flag from the work string.
 */
package com.pelleza.peyvand.app1;

import org.json.JSONException;
import org.json.JSONObject;

public class Message
{
    private String title;
    private String body;
    private String date;
    private String work;

    /**
     * A missing key leaves its field null, while a key whose getString call throws sets the field
     * to the empty string, so callers can meet both null and "" here.
     */
    public Message(JSONObject jo)
    {
        if(jo.has("title"))
        {
            try {
                this.setTitle(jo.getString("title"));
            }catch (JSONException e)
            {
                this.setTitle("");
            }
        }
        if(jo.has("body"))
        {
            try {
                this.setBody(jo.getString("body"));
            }catch (JSONException e)
            {
                this.setBody("");
            }
        }
        if(jo.has("date"))
        {
            try {
                this.setDate(jo.getString("date"));
            }catch (JSONException e)
            {
                this.setDate("");
            }
        }
        if(jo.has("work"))
        {
            try {
                this.setWork(jo.getString("work"));
            }catch (JSONException e)
            {
                this.setWork("");
            }
        }
    }
    /**
     * Stores the arguments as given, nulls included.
     */
    public Message(String title , String body , String date, String work)
    {
        this.setBody(body);
        this.setDate(date);
        this.setTitle(title);
        this.setWork(work);
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public void setWork(String work) {this.work = work;}

    public String getTitle()
    {
        return this.title;
    }

    public String getBody()
    {
        return this.body;
    }

    public String getDate()
    {
        return this.date;
    }

    public String getWork() {return this.work;}

    /**
     * Only a work value exactly equal to "N" gives false; null, empty or any other text, such as
     * "n", gives true, because equals is called on the literal.
     */
    public boolean isWork(){return !"N".equals(this.getWork());}
}
