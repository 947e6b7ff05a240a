<?xml version="1.0" encoding="UTF-8"?>
<!-- The portal page of an SDF: its services, a service's form, a run's result, the login form. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:ef="http://www.raldanor.com/2000/RaldaNor">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="_service"/>

  <xsl:template match="/ef:agent">
    <html>
      <head><title><xsl:value-of select="ef:name"/></title></head>
      <body>
        <h1><xsl:value-of select="ef:name"/></h1>
        <xsl:choose>
          <xsl:when test="ef:login">
            <xsl:apply-templates select="ef:login"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:apply-templates select="ef:result"/>
            <xsl:apply-templates select=".//ef:service[@id = $_service]" mode="form"/>
            <ul>
              <xsl:for-each select=".//ef:service[not(@hidden = 'true')]">
                <li><a href="?_service={@id}"><xsl:value-of select="ef:name"/></a></li>
              </xsl:for-each>
            </ul>
          </xsl:otherwise>
        </xsl:choose>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="ef:login">
    <form method="post">
      <h2><xsl:value-of select="@title"/></h2>
      <xsl:for-each select=".//ef:error">
        <p class="error"><xsl:value-of select="ef:message"/></p>
      </xsl:for-each>
      <xsl:for-each select="ef:option">
        <label><xsl:value-of select="@label"/>
          <input name="{@id}" type="{@type}"/>
        </label>
      </xsl:for-each>
      <input type="submit" value="Login"/>
    </form>
  </xsl:template>

  <xsl:template match="ef:service" mode="form">
    <form method="get">
      <h2><xsl:value-of select="ef:name"/></h2>
      <input type="hidden" name="_uri" value="//{/ef:agent/@id}/{@id}"/>
      <xsl:for-each select=".//ef:option[@id and not(*)]">
        <label><xsl:value-of select="@label"/>
          <input name="{@id}" type="text" value="{normalize-space(.)}"/>
        </label>
      </xsl:for-each>
      <xsl:for-each select=".//ef:action">
        <button type="submit" name="_actionid" value="{@id}"><xsl:value-of select="@label"/></button>
      </xsl:for-each>
    </form>
  </xsl:template>

  <xsl:template match="ef:result">
    <div class="result">
      <xsl:for-each select="ef:error">
        <p class="error"><b><xsl:value-of select="ef:title"/></b>: <xsl:value-of select="ef:message"/></p>
      </xsl:for-each>
      <pre><xsl:value-of select="ef:output"/></pre>
    </div>
  </xsl:template>
</xsl:stylesheet>
