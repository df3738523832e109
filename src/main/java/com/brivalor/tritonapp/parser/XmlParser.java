/*
 * Shares XML handling among Parser subclasses: the task opens a reader on mContentStr or else
 * mContentFile, sets up a pull parser without namespace processing, moves it to the root tag and
 * lets the subclass's doInBackgroundXmlParse read from there. Unlike JsonParser, a null result
 * from the subclass still counts as success, carried by an empty Bundle.
 */
package com.brivalor.tritonapp.parser;

import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Parser whose task reads an XML document with a pull parser.
 */
public abstract class XmlParser extends Parser
{
    /** The documents use no namespace. */
    protected static final String sXmlNamespace = null;

    public XmlParser(Context context)
    {
        super(context);
    }

    /**
     * Positions a pull parser on the root element and hands it to doInBackgroundXmlParse().
     */
    public static abstract class XmlParserTask extends Parser.ParserTask
    {
        public XmlParserTask(Parser parser)
        {
            super(parser);
        }

        @Override
        protected Bundle doInBackgroundParse(Object... params)
        {
            Reader reader = null;
            try
            {
                if (mContentStr != null)
                    reader = new StringReader(mContentStr);
                else
                    reader = new InputStreamReader(new FileInputStream(mContentFile), StandardCharsets.UTF_8);

                XmlPullParser parser = Xml.newPullParser();
                // Namespaces are off, matching the null namespace held in sXmlNamespace.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                // nextTag skips the prolog and whitespace to the first start tag and throws on any
                // other content, which onException then handles.
                parser.nextTag();

                Bundle result = doInBackgroundXmlParse(parser);
                if (result == null)
                    result = new Bundle();
                result.putInt(KEY_INT_RESULT, RESULT_SUCCESS);
                return result;
            }
            catch (IOException e)
            {
                return onException(e);
            }
            catch (Exception e)
            {
                return onException(e);
            }
            finally
            {
                // The reader is closed on every path; a failure to close is ignored because the
                // result is already decided.
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e)
                    {
                        // Nothing left to read
                    }
                }
            }
        }

        protected abstract Bundle doInBackgroundXmlParse(XmlPullParser parser) throws XmlPullParserException, IOException;
    }
}
