/*
 * Loads a publication model from a directory by opening publication.cpgx, or publication.xml when
 * that file is absent, and handing the stream and the directory path to PublicationParser.
 */
package com.brisanor.android.cmn.managers;

import com.brisanor.android.cmn.models.publication.PublicationVO;
import com.brisanor.android.cmn.parsers.PublicationParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileManager
{

    /**
     * The path is joined to the file name with no separator, so it must end with one. When neither
     * file exists, the parser is still called with a null stream. Any exception is swallowed and
     * the method returns null.
     */
    public static PublicationVO obtainPublicationVO(String publicationDataPath)
    {
        PublicationVO publicationVO = null;

        try
        {
            InputStream inputStream = null;
            File file;

            file = new File(publicationDataPath + "publication.cpgx");
            if (!file.exists())
            {
                file = new File(publicationDataPath + "publication.xml");
            }

            if (file.exists())
            {
                inputStream = new FileInputStream(file);
            }
            publicationVO = (PublicationVO) new PublicationParser(publicationDataPath).parse(inputStream);

            if (inputStream != null)
            {
                inputStream.close();
            }
        }
        catch (Exception e)
        {
        }

        return publicationVO;
    }

}
