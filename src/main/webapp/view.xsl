<?xml version="1.0" encoding="UTF-8"?>
<!-- The shared view of every job's answer as a readable page: each element is a row of a table,
     its name the label and its text the value; an element with elements inside is a table of its
     own, so repeated elements are rows one after another. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>

    <xsl:template match="/">
        <html>
            <head>
                <title><xsl:value-of select="name(*)"/></title>
            </head>
            <body>
                <h1><xsl:value-of select="name(*)"/></h1>
                <xsl:apply-templates select="*" mode="table"/>
            </body>
        </html>
    </xsl:template>

    <xsl:template match="*" mode="table">
        <table border="1">
            <xsl:apply-templates select="*" mode="row"/>
        </table>
    </xsl:template>

    <xsl:template match="*" mode="row">
        <tr>
            <th align="left" valign="top"><xsl:value-of select="name()"/></th>
            <td>
                <xsl:choose>
                    <xsl:when test="*"><xsl:apply-templates select="." mode="table"/></xsl:when>
                    <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
                </xsl:choose>
            </td>
        </tr>
    </xsl:template>
</xsl:stylesheet>
