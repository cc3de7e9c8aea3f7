<?xml version="1.0" encoding="UTF-8"?>
<!-- The mail announcing a finished job (Mailer.finishedJobAnnounce): <subject/> gives the subject line,
     <finished_job_announce><job>...</job></finished_job_announce> the body. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text" encoding="UTF-8"/>

    <xsl:template match="/subject">
        <xsl:text>Job finished</xsl:text>
    </xsl:template>

    <xsl:template match="/finished_job_announce">
        <xsl:for-each select="job">
            <xsl:text>Job </xsl:text><xsl:value-of select="year"/>/<xsl:value-of select="number"/>
            <xsl:text> </xsl:text><xsl:value-of select="name"/>
            <xsl:text> was finished at </xsl:text><xsl:value-of select="finish_time"/><xsl:text>.&#10;</xsl:text>
            <xsl:text>Comment: </xsl:text><xsl:value-of select="comment"/><xsl:text>&#10;</xsl:text>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
