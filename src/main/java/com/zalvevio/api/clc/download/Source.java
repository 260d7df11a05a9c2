package com.zalvevio.api.clc.download;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A FileSource bean, set up in code or loaded from a YAML download configuration. The file name of
 * the location may hold a '*' wildcard, which is resolved to the actual file when the source is
 * pinged (see PingFileSource).
 */
public class Source implements FileSource {

    private String name;
    private String protocol;
    private String location;
    private String provider;
    private String type;
    private long size = -1;
    private String md5;

    public Source() {
    }

    /**
     * The part of the actual file name that the '*' wildcard of the source's file name stood for,
     * such as the release of a resolved "release-*.gtf.gz".
     *
     * @param source the configured source
     * @param actualLocation the resolved location or file name
     * @return the matched text, or null if the source has no wildcard or the name does not match
     */
    public static String getVersion(Source source, String actualLocation) {
        if (source == null || source.getLocation() == null || actualLocation == null) {
            return null;
        }
        String filename = fileName(source.getLocation());
        if (!filename.contains("*")) {
            return null;
        }
        Pattern pattern = Pattern.compile(filename.replace("*", "(.*?)"));
        Matcher matcher = pattern.matcher(fileName(actualLocation));
        if (!matcher.matches() || matcher.groupCount() < 1) {
            return null;
        }
        return matcher.group(1);
    }

    private static String fileName(String location) {
        return location.substring(location.lastIndexOf('/') + 1);
    }

    @Override
    public String getName() {
        // Without a configured name, the protocol and location name the source.
        return name != null ? name : FileSource.super.getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * @return the kind of file, such as the name of an ImportTrackParameters.FileImportType
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
