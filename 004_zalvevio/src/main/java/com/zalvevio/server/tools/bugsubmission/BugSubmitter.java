/*
 * Posts a bug report to a fixed server address as a multipart form: the user's email, a subject
 * built from the stack trace or description, the description, the stack trace and the zip file.
 * After the body is written, the server's reply is read. The report counts as sent only if the
 * reply text is exactly "OK". Any other reply, and any exception along the way, reaches the caller
 * as a ServiceException.
 */
package com.zalvevio.server.tools.bugsubmission;

import com.zalvevio.api.base.util.MultiPartFormOutputStream;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class BugSubmitter {


    /**
     * Post the user's bug report details together with the system information file to the bug report server.
     * @param sysInfoQuery
     * @param systemInformationZipFile
     * @throws ServiceException
     */
    public void submitSystemInformationFileToClc(final SystemInformationQuery sysInfoQuery, final File systemInformationZipFile) throws ServiceException {

        InputStream fis = null;
        MultiPartFormOutputStream mpfos = null;

        try {

            URL servlet = new URL("http://bugreports.example/reportbugServer.php");
            String boundary = MultiPartFormOutputStream.createBoundary();
            URLConnection urlConn = MultiPartFormOutputStream.createConnection(servlet);
            urlConn.setRequestProperty("Accept", "*/*");
            urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
            urlConn.setRequestProperty("Connection", "Keep-Alive");
            urlConn.setRequestProperty("Cache-Control", "no-cache");

            mpfos = new MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);

            mpfos.writeField("email", sysInfoQuery.getAddStaticUserEmailAddress());

            String description = sysInfoQuery.getAddStaticUserErrorDescription();
            String stacktrace = sysInfoQuery.getAddStaticUserStackTrace();
            mpfos.writeField("subject", buildSubject(description, stacktrace));
            mpfos.writeField("description", description);
            mpfos.writeField("stacktrace", stacktrace);



            mpfos.writeFile("clcfile", "clc/binary",
                    systemInformationZipFile);

            // The form stream is closed before getInputStream is called, so the request body is
            // complete before the reply is read; the finally block closes it a second time.
            mpfos.close();

            fis = urlConn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String response = "";
            String line = null;
            // Reply lines are joined with no separator, so a reply of "OK" followed by a line
            // break still matches the check below.
            while ((line = br.readLine()) != null) {
                response += line;
                System.out.println(line);
            }

            // The ServiceException thrown here is caught by the catch block below and wrapped in
            // another ServiceException.
            if (!response.equals("OK")) {
                throw new ServiceException("Unable to submit bug report because of a server error.");
            }


        } catch (Exception e) {
            e.printStackTrace();
            throw new ServiceException(e);
        }finally{
            try
            {

                if (fis!=null){
                    fis.close();
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }

            try{
                if (mpfos!=null){
                    mpfos.close();
                }
            }catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The stack trace is used if it has more than one character, otherwise the description,
     * otherwise an empty subject; a one-character value is skipped. For a 150-character trace, the
     * first 100 characters plus "..." give 103 characters, and then line breaks are turned into
     * spaces and the ends are trimmed.
     */
    private String buildSubject(String description, String stackTrace){
        String subject="";
        int maxSubjectLength = 100;
        String strPreFix = "";
        if(stackTrace!=null && stackTrace.length()>1){
            strPreFix=stackTrace;
        }else if(description!=null && description.length()>1){
            strPreFix=description;
        }

        if(strPreFix.length()>maxSubjectLength){
            strPreFix = strPreFix.substring(0,maxSubjectLength);
            strPreFix+= "...";
        }
        subject=strPreFix;
        subject= subject.replaceAll("\n"," ");
        subject= subject.replaceAll("\r"," ");
        subject=subject.trim();



        return subject;
    }





}
